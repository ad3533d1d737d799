/*
 * Two operations keep the device's tasks and task events in line with the task queue service. The
 * wipe clears all local tasks, the waiting event files and the quarantine directory, so nothing
 * from an earlier user or service is sent. The refresh hands the waiting events to
 * TaskEventQueue's background sender, but only while NewAuthenticator has current credentials.
 */
package com.renvaro.business.taskqueue;

import android.content.Context;

import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.tasks.TaskEventManager;
import com.renvaro.business.tasks.TaskEventQueue;
import com.renvaro.business.tasks.TaskManager;
import com.renvaro.common.FileUtility;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.io.IOException;

/**
 * Keeps the device's tasks in step with the task queue service for the signed-in user.
 */
public class TaskQueueServiceCommunicator {
    private final Context _context;

    public TaskQueueServiceCommunicator(Context context) {
        _context = context;
    }

    /**
     * Removes the tasks, working copies and waiting or quarantined task events left by the
     * previous user or service, so none of them reach the next one.
     */
    public void wipeTasksFromOldServiceOrUser() {
        new TaskManager().deleteAllTasks();
        TaskEventManager.deleteAllEvents();
        try {
            // A failure here is only logged, so the wipe still finishes and writes its log entry.
            // The tasks and waiting events are already gone by this point.
            FileUtility.delete(TaskEventQueue.getQuarantineDirectory(), true);
        } catch (IOException e) {
            EventLog.logException(LogSeverity.Warning, e, "Failed to remove quarantined task events");
        }
        EventLog.addLogEntry(LogSeverity.Information, "Tasks of the previous user or service removed from "
                + _context.getPackageName());
    }

    /**
     * Brings the task queue up to date with the device's tasks by sending the waiting task events
     * on a background thread. Does nothing while no user is signed in.
     */
    public void refreshTaskList() {
        // The same signed-in check is repeated inside TaskEventQueue.sendWaitingEvents. Returning
        // early here avoids starting a thread that would only log and stop.
        if (NewAuthenticator.getInstance() == null || NewAuthenticator.getInstance().getCurrentCredentials() == null) {
            return;
        }
        TaskEventQueue.sendWaitingEventsAsync();
    }
}
