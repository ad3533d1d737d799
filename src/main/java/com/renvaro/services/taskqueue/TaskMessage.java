/*
 * Mutable message sent through TaskQueueServiceClient.sendTaskMessage, holding a task id, a
 * message name, a sending time and optional task data. All fields start null, and a message
 * without task data is still sent, with its TaskData element left null.
 */
package com.renvaro.services.taskqueue;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * A named message about a task, sent to the Task Queue service.
 */
public class TaskMessage {
    private UUID _taskId;
    private String _messageName;
    private DateTime _sentAt;
    private TaskData _taskData;

    public UUID getTaskId() {
        return _taskId;
    }

    public void setTaskId(UUID taskId) {
        _taskId = taskId;
    }

    public String getMessageName() {
        return _messageName;
    }

    public void setMessageName(String messageName) {
        _messageName = messageName;
    }

    public DateTime getSentAt() {
        return _sentAt;
    }

    public void setSentAt(DateTime sentAt) {
        _sentAt = sentAt;
    }

    public TaskData getTaskData() {
        return _taskData;
    }

    public void setTaskData(TaskData taskData) {
        _taskData = taskData;
    }
}
