/*
 * A second, editable Task kept in its own file in the task directory and tied to one owning Task.
 * The constructors either create a new copy, clone another working copy into a new file, reload
 * the copy the task already records, or wrap new form data around an existing copy. save() writes
 * the copy's file and, the first time only, tells the owning task through setWorkingTask which
 * file is its working copy. complete() saves the copy, hands it to the owning task through
 * adoptWorkingTask, and then completes that task. Callers should therefore save and complete the
 * WorkingTask, not write to the task directly.
 */
package com.renvaro.business.tasks;

import com.renvaro.business.forms.TaskWithData;
import com.renvaro.business.tasks.exceptions.FailedToLoadTaskException;
import com.renvaro.business.tasks.exceptions.FailedToSaveEventException;
import com.renvaro.business.tasks.exceptions.FailedToSaveTaskException;

import java.io.File;

import org.json.JSONObject;

/**
 * The editable copy of a task. The form screen saves into it as the user works, so the task
 * itself keeps its last completed state. It lives in its own file next to the task's file.
 */
public class WorkingTask extends Task {
    /**
     * The owning task. The null checks in save and complete allow for it to be missing.
     */
    private final Task _task;
    /**
     * The bare file name, resolved against the task directory. This is the name passed to
     * setWorkingTask.
     */
    private final String _fileName;
    /**
     * True once the owning task records this file as its working copy. save() reads it so that the
     * task is told only once.
     */
    private boolean _registered;

    /**
     * Creates a working copy of the task in a new file with the given name in the task directory,
     * and records it as the task's working copy.
     */
    public WorkingTask(Task task, String filename) throws FailedToLoadTaskException, FailedToSaveTaskException {
        // writeNow is true here, so the file is written and registered before the constructor
        // returns.
        this(task, filename, true);
    }

    /**
     * A working copy of the task to be kept in the named file. Unless written now, the file is
     * written, and recorded with the task, by the first save.
     */
    WorkingTask(Task task, String filename, boolean writeNow) throws FailedToLoadTaskException, FailedToSaveTaskException {
        _task = task;
        _fileName = filename;
        copyFrom(task);
        // The file is set after copying, so saves go to the named file in the task directory.
        setFile(new File(TaskManager.getTasksDirectory(), filename));
        if (writeNow) {
            // When writeNow is false, nothing is written and the task is not told until the first
            // save() call.
            save();
        }
    }

    /**
     * Copies an existing working copy to a new file, which becomes the task's working copy. The
     * old file is left as it is.
     */
    public WorkingTask(WorkingTask oldTask, String filename) throws FailedToLoadTaskException, FailedToSaveTaskException {
        // The new copy belongs to the old copy's task. Because _registered starts false, the save
        // below switches the task over to the new file.
        _task = oldTask._task;
        _fileName = filename;
        copyFrom(oldTask);
        setFile(new File(TaskManager.getTasksDirectory(), filename));
        save();
    }

    /**
     * Loads the task's existing working copy from its file.
     */
    public WorkingTask(Task task) throws FailedToLoadTaskException {
        _task = task;
        File file = task.getWorkingTaskFile();
        // A null or missing file throws before anything is loaded.
        if (file == null || !file.exists()) {
            throw new FailedToLoadTaskException("Task " + task + " has no working copy");
        }
        _fileName = file.getName();
        // The task already points at this file, so later saves must not register it again.
        _registered = true;
        loadFromFile(file);
    }

    /**
     * A working copy in memory only, with the given data and the properties of the selected
     * working copy. save() writes it over the selected copy's file.
     */
    public WorkingTask(TaskWithData taskWithData, WorkingTask selectedTask) {
        _task = selectedTask._task;
        _fileName = selectedTask._fileName;
        // The flag is copied, so saving this object registers the file only if the selected copy
        // had not been registered yet.
        _registered = selectedTask._registered;
        try {
            copyFrom(selectedTask);
        } catch (FailedToLoadTaskException e) {
            // Only the data copy can fail, and the data is replaced just below.
        }
        setTaskWithData(taskWithData);
        // Uses the same File object as the selected copy, so both write to one file.
        setFile(selectedTask.getFile());
    }

    /**
     * Writes the copy to its file; the first save also records it as its task's working copy.
     */
    @Override
    public void save() throws FailedToSaveTaskException {
        // Writing comes first, so if it fails the exception is thrown before the task is pointed
        // at this copy.
        super.save();
        // For example, the first save of a copy made with writeNow false calls setWorkingTask;
        // later saves skip it.
        if (!_registered && _task != null) {
            _task.setWorkingTask(this, _fileName);
            _registered = true;
        }
    }

    @Override
    public WorkingTask getWorkingTask() {
        // A working copy is its own working copy, so code asking any Task for its working copy
        // gets this object.
        return this;
    }

    @Override
    public File getWorkingTaskFile() {
        // The working-copy file is this copy's own file.
        return getFile();
    }

    /**
     * Stores the data sent by the task's form (keys dataItems and groupDataItems) as this copy's
     * data, moves a new task to InProgress and writes the copy to its file.
     */
    public void save(JSONObject data) throws FailedToSaveTaskException {
        try {
            // Any failure to read the data is rethrown as FailedToSaveTaskException, with the
            // original as its cause, so callers handle a single exception type.
            getTaskWithData().loadDataFromJson(data, true);
        } catch (Exception e) {
            throw new FailedToSaveTaskException("The form data could not be read: " + e.getMessage(), e);
        }
        // Only New changes. InProgress and Completed keep their status when data is saved.
        if (getStatus() == TaskStatus.New) {
            setStatusInternal(TaskStatus.InProgress);
        }
        save();
    }

    /**
     * A working copy is completed through its task.
     */
    @Override
    public void complete() throws FailedToLoadTaskException, FailedToSaveTaskException, FailedToSaveEventException {
        // Fails before anything is written when there is no owning task.
        if (_task == null) {
            throw new FailedToSaveTaskException("This working copy has no task to complete");
        }
        // The order matters. Saving first makes the file current, adoptWorkingTask hands the copy
        // to the task, and only then does the task complete.
        save();
        _task.adoptWorkingTask(this);
        _task.complete();
    }
}
