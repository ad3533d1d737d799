/*
 * Sends the waiting events, in the order TaskEventManager.getWaitingEvents returns them. Each send
 * goes through CommsScheduler.Instance, and its outcome decides what happens next. A success
 * deletes the event and adds to the count. A cancelled send or a retryable failure ends the run. A
 * permanent refusal quarantines the event and the run moves on to the next one. One static lock
 * lets only one run proceed at a time, so the synchronous and async entry points never send the
 * same event twice at once.
 */
package com.renvaro.business.tasks;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.comms.CommsScheduler;
import com.renvaro.business.tasks.exceptions.FailedToSaveEventException;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.io.File;
import java.util.List;

/**
 * Sends the waiting task events to the task queue in order. A sent event is deleted; one the
 * server refuses for good is quarantined; a failure that may pass (no connection, server busy)
 * stops the run and leaves the rest for the next one.
 */
public class TaskEventQueue {
    private static final String QuarantineDirectoryName = "QuarantinedTaskMessages";
    /**
     * Shared by every caller, so a second run waits until the first has finished before reading
     * the event files.
     */
    private static final Object _sendLock = new Object();

    /**
     * Where events the server refused are kept. Not created here.
     */
    public static File getQuarantineDirectory() {
        return new File(ApplicationBase.getDataDirectory(), QuarantineDirectoryName);
    }

    /**
     * Sends the waiting events on the calling thread and returns how many were sent. Nothing is
     * sent while no user is signed in.
     */
    public static int sendWaitingEvents() {
        synchronized (_sendLock) {
            int sent = 0;
            // Checked inside the lock, so a sign-out between two runs is seen by the later one.
            if (NewAuthenticator.getInstance() == null || NewAuthenticator.getInstance().getCurrentCredentials() == null) {
                EventLog.addLogEntry(LogSeverity.Information, "Task events not sent: no user signed in");
                return sent;
            }

            // Loading also moves unreadable event files to quarantine before any sending starts.
            List<TaskEvent> events = TaskEventManager.getWaitingEvents();
            for (TaskEvent event : events) {
                TaskEventCommsRequest request = new TaskEventCommsRequest(event);
                try {
                    CommsScheduler.Instance.send(request);

                    if (request.getSucceeded()) {
                        // The event file is deleted only after a confirmed success, so an event is
                        // sent again if the process stops before this line.
                        event.delete();
                        sent++;
                        EventLog.addLogEntry(LogSeverity.Information, "Task event sent: " + event);
                    } else if (request.getCancelled()) {
                        // On cancel the run stops without logging and leaves this event and the
                        // rest queued.
                        break;
                    } else if (!request.getCanRetry()) {
                        EventLog.logException(LogSeverity.Error, request.getException(), "Task event refused, quarantining: " + event);
                        try {
                            event.quarantine();
                        } catch (FailedToSaveEventException e) {
                            // Logged by quarantine; the event stays queued.
                        }
                    } else {
                        EventLog.addLogEntry(LogSeverity.Warning, "Task event not sent, will try again later: " + event);
                        break;
                    }
                } finally {
                    // Closed whatever the outcome, including when send throws.
                    request.close();
                }
            }
            return sent;
        }
    }

    /**
     * Sends the waiting events on a new thread.
     */
    public static void sendWaitingEventsAsync() {
        // Each call starts its own daemon thread; overlapping calls queue on _sendLock rather than
        // running together.
        Thread thread = new Thread(TaskEventQueue::sendWaitingEvents, "TaskEventQueue");
        thread.setDaemon(true);
        thread.start();
    }
}
