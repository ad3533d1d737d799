/*
 * Wraps one Task and passes each getter and setter straight through to it, so every change lands
 * on the same Task instance that getTask returns. Status can be set two ways. setStatus goes
 * through the task's editor-specific method and can report a save failure. setStatusInternal calls
 * the internal setter and declares no checked exception.
 */
package com.renvaro.business.tasks;

import com.renvaro.business.forms.TaskFlag;
import com.renvaro.business.tasks.exceptions.FailedToSaveTaskException;
import com.renvaro.business.tasks.exceptions.FailedToStoreNavigationHistoryException;

import java.util.ArrayList;
import java.util.UUID;

import org.joda.time.DateTime;

public class TaskEditor {

    private Task task;

    public TaskEditor(Task task) {
        this.task = task;
    }

    public ArrayList<TaskFlag> getFlags() {
        return task.getFlags();
    }

    public Task getTask() {
        return task;
    }

    public void setCreatedAt(DateTime createdAt) {
        task.setCreatedAt(createdAt);
    }

    public void setFormTypeId(UUID formTypeId) {
        task.setFormTypeId(formTypeId);
    }

    public void setMandatory(boolean mandatory) {
        task.setMandatory(mandatory);
    }

    public void setName(String name) {
        task.setName(name);
    }

    /**
     * The checked exception is declared because the task's setter declares it; the editor adds no
     * handling of its own.
     */
    public void setNavigationHistory(INavigationHistory history) throws FailedToStoreNavigationHistoryException {
        task.setNavigationHistory(history);
    }

    public void setScheduled(boolean scheduled) {
        task.setScheduled(scheduled);
    }

    public void setStatus(TaskStatus status) throws FailedToSaveTaskException {
        task.setStatusViaEditor(status);
    }

    public void setStatusInternal(TaskStatus status) {
        task.setStatusInternal(status);
    }

    public void setTaskQueueId(UUID taskQueueId) {
        task.setTaskQueueId(taskQueueId);
    }

    public void setUserDisplayName(String userDisplayName) {
        task.setUserDisplayName(userDisplayName);
    }

    public void setUserName(String userName) {
        task.setUserName(userName);
    }

}
