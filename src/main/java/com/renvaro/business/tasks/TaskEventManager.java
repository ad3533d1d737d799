/*
 * Builds and lists the task event files that wait in the "TaskMessages" data directory.
 * createTaskMessage builds an uncompressed JSON task message, addressed by the task's queue id.
 * createEvent wraps that message in an unsaved TaskEvent, tagged with the task's user or else the
 * signed-in user. getWaitingEvents lists the ".event" files oldest first by modification time and
 * loads each through TaskEvent.get. A file that fails to load is moved aside into TaskEventQueue's
 * quarantine directory. TaskEventQueue uses the returned list to send events in that order.
 */
package com.renvaro.business.tasks;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.forms.TaskWithData;
import com.renvaro.business.auth.NewUserCredentials;
import com.renvaro.business.tasks.exceptions.FailedToLoadEventException;
import com.renvaro.business.tasks.exceptions.FailedToSaveEventException;
import com.renvaro.common.StringUtility;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.services.taskqueue.TaskData;
import com.renvaro.services.taskqueue.TaskDataFormat;
import com.renvaro.services.taskqueue.TaskMessage;
import com.renvaro.utilities.EventLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;

/**
 * Keeps the task events waiting to be sent to the task queue: one ".event" file each in the
 * messages directory, oldest first.
 */
public class TaskEventManager {
    private static final String MessagesDirectoryName = "TaskMessages";

    /**
     * The "TaskMessages" directory under the data directory, created when missing.
     */
    public static File getMessagesDirectory() {
        File directory = new File(ApplicationBase.getDataDirectory(), MessagesDirectoryName);
        if (!directory.exists()) {
            // The result of mkdirs is not checked. If creation fails, listFiles later returns null
            // and the list comes back empty.
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * A task message for the task queue whose content is the given JSON text, sent now.
     */
    public static TaskMessage createTaskMessage(Task task, String messageName, String jsonContent) {
        TaskData taskData = new TaskData();
        taskData.setFormat(TaskDataFormat.Json);
        // Content is always stored uncompressed here. SentData.getTaskData only unzips when this
        // flag is set.
        taskData.setCompressed(false);
        // Null text gives null content, which SentData.getTaskData reports as no data.
        taskData.setContent(jsonContent == null ? null : jsonContent.getBytes(StandardCharsets.UTF_8));
        taskData.setAttachments(new ArrayList<>());

        TaskMessage message = new TaskMessage();
        // For a task created on the device this is UUIDUtility.Empty, because Task never holds a
        // null queue id.
        message.setTaskId(task.getTaskQueueId());
        message.setMessageName(messageName);
        message.setSentAt(new DateTime());
        message.setTaskData(taskData);
        return message;
    }

    /**
     * A new, not yet saved event of the task carrying the given JSON text.
     */
    public static TaskEvent createEvent(Task task, String messageName, String jsonContent) {
        return new TaskEvent(task.getLocalTaskId(), createTaskMessage(task, messageName, jsonContent), getUserName(task));
    }

    /**
     * A new, not yet saved event of the task carrying the task's form data.
     */
    public static TaskEvent createEvent(Task task, String messageName, TaskWithData data)
            throws FailedToSaveEventException {
        try {
            // JSON and IO failures while writing the data are reported as
            // FailedToSaveEventException with the task named in the message.
            return createEvent(task, messageName, data.saveToJsonString());
        } catch (JSONException | IOException e) {
            throw new FailedToSaveEventException(
                    "The data of task " + task + " could not be written: " + e.getMessage(), e);
        }
    }

    private static String getUserName(Task task) {
        // The user stored on the task wins. Otherwise the event is tagged with the signed-in user,
        // and with null when nobody is signed in.
        if (!StringUtility.isNullOrEmpty(task.getUserName())) {
            return task.getUserName();
        }
        NewUserCredentials credentials = NewAuthenticator.getInstance() == null ? null
                : NewAuthenticator.getInstance().getCurrentCredentials();
        return credentials == null ? null : credentials.getUserName();
    }

    private static File[] listEventFiles() {
        File[] files = getMessagesDirectory().listFiles(
                file -> file.isFile() && file.getName().endsWith("." + TaskEvent.FileExtension));
        if (files == null) {
            // A missing or unreadable directory yields an empty array, so callers can loop without
            // a null check.
            return new File[0];
        }
        // Modification time sets the order. Two files written in the same millisecond are ordered
        // by name, so the order stays stable between runs.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        return files;
    }

    /**
     * The events waiting to be sent, oldest first. A file that cannot be read is moved to the
     * quarantine directory so it does not block the others.
     */
    public static List<TaskEvent> getWaitingEvents() {
        List<TaskEvent> events = new ArrayList<TaskEvent>();
        for (File file : listEventFiles()) {
            try {
                events.add(TaskEvent.get(file));
            } catch (FailedToLoadEventException e) {
                File quarantine = TaskEventQueue.getQuarantineDirectory();
                // Created here because getQuarantineDirectory does not create it.
                quarantine.mkdirs();
                // The quarantined name is rebuilt from the task id and message name in the
                // original file name. getUniqueFilePath keeps it from colliding with one already
                // quarantined.
                if (!file.renameTo(TaskEvent.getUniqueFilePath(quarantine, TaskEvent.getTaskIdFromFileName(file),
                        TaskEvent.getMessageNameFromFileName(file)))) {
                    // If the rename fails, the file stays in the messages directory and is listed
                    // and tried again on every later run.
                    EventLog.addLogEntry(LogSeverity.Error, "Could not quarantine unreadable event " + file.getName());
                }
            }
        }
        return events;
    }

    /**
     * Removes every waiting event.
     */
    public static void deleteAllEvents() {
        // Failures to delete are not checked, so a file that cannot be removed is still listed
        // afterwards.
        for (File file : listEventFiles()) {
            file.delete();
        }
    }
}
