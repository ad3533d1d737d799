/*
 * Declares the ways a WorkingTask is built: from a Task with or without a file name, from an
 * existing WorkingTask with a new file name, or from form data plus a selected WorkingTask.
 */
package com.renvaro.business.tasks;

import com.renvaro.business.forms.TaskWithData;
import com.renvaro.business.tasks.exceptions.FailedToLoadTaskException;
import com.renvaro.business.tasks.exceptions.FailedToSaveTaskException;

public interface IWorkingTaskFactory {
    WorkingTask createWorkingTask(Task task, String filename) throws FailedToLoadTaskException, FailedToSaveTaskException;
    WorkingTask createWorkingTask(WorkingTask oldTask, String filename) throws FailedToLoadTaskException, FailedToSaveTaskException;
    WorkingTask createWorkingTask(Task task) throws FailedToLoadTaskException;
    WorkingTask createWorkingTask(TaskWithData taskWithData, WorkingTask selectedTask);
}
