/*
 * Builds WorkingTask objects by passing each overload's arguments straight to the WorkingTask
 * constructor with the same parameters. It adds no checks, caching or state, so every load or save
 * exception comes from that constructor.
 */
package com.renvaro.business.tasks;

import com.renvaro.business.forms.TaskWithData;
import com.renvaro.business.tasks.exceptions.FailedToLoadTaskException;
import com.renvaro.business.tasks.exceptions.FailedToSaveTaskException;

public class DefaultWorkingTaskFactory implements IWorkingTaskFactory {
    @Override
    public WorkingTask createWorkingTask(Task task, String filename) throws FailedToLoadTaskException, FailedToSaveTaskException {
        return new WorkingTask(task, filename);
    }

    @Override
    public WorkingTask createWorkingTask(WorkingTask oldTask, String filename) throws FailedToLoadTaskException, FailedToSaveTaskException {
        return new WorkingTask(oldTask, filename);
    }

    @Override
    public WorkingTask createWorkingTask(Task task) throws FailedToLoadTaskException {
        return new WorkingTask(task);
    }

    @Override
    public WorkingTask createWorkingTask(TaskWithData taskWithData, WorkingTask selectedTask) {
        return new WorkingTask(taskWithData, selectedTask);
    }
}
