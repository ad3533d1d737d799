/*
 * Keeps task files in one directory under the application's data directory and works on that
 * directory as a whole. getTasksDirectory creates the directory on first use, and every other
 * method starts from it. getTaskList turns the matching files into Task objects through Task.load
 * and orders them by creation time. createTask builds a Task from form data and writes it at once.
 * deleteAllTasks empties the directory of plain files, whatever their extension.
 */
package com.renvaro.business.tasks;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.forms.TaskWithData;
import com.renvaro.business.tasks.exceptions.FailedToLoadTaskException;
import com.renvaro.business.tasks.exceptions.FailedToSaveTaskException;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds, creates and removes the tasks kept in the task directory.
 */
public class TaskManager {
    private static final String TasksDirectoryName = "Tasks";

    /**
     * The "Tasks" directory under the data directory, created when missing.
     */
    public static File getTasksDirectory() {
        // The directory is looked up on every call, so whatever getDataDirectory returns is
        // honoured each time.
        File directory = new File(ApplicationBase.getDataDirectory(), TasksDirectoryName);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    private static File[] listTaskFiles() {
        File[] files = getTasksDirectory().listFiles(
                file -> file.isFile() && file.getName().endsWith("." + Task.FileExtension));
        // listFiles gives null when the directory cannot be listed, and the empty array then makes
        // getTaskList return an empty list.
        return files == null ? new File[0] : files;
    }

    /**
     * Every task in the task directory, oldest first. Files that cannot be read are logged and
     * left out.
     */
    public List<Task> getTaskList() {
        List<Task> tasks = new ArrayList<Task>();
        for (File file : listTaskFiles()) {
            try {
                tasks.add(Task.load(file));
            } catch (FailedToLoadTaskException e) {
                EventLog.addLogEntry(LogSeverity.Warning, "Skipping unreadable task file " + file.getName());
            }
        }
        // A task without a creation time sorts as 0, ahead of every dated task. The sort is
        // stable, so tasks with equal times keep the order in which the files were listed.
        Collections.sort(tasks, (first, second) -> {
            long a = first.getCreatedAt() == null ? 0 : first.getCreatedAt().getMillis();
            long b = second.getCreatedAt() == null ? 0 : second.getCreatedAt().getMillis();
            // Long.compare is used instead of subtracting, so very far-apart times cannot overflow
            // into the wrong sign.
            return Long.compare(a, b);
        });
        return tasks;
    }

    /**
     * Creates and saves a new task holding the given form data.
     */
    public Task createTask(TaskWithData taskWithData) throws FailedToSaveTaskException {
        Task task = new Task(taskWithData);
        // The task is saved before it is logged or returned. If save throws, the caller gets no
        // task and no log entry is written.
        task.save();
        EventLog.addLogEntry(LogSeverity.Information, "Task created: " + task);
        return task;
    }

    /**
     * Removes every file in the task directory: tasks and their working copies.
     */
    public void deleteAllTasks() {
        // The listing is unfiltered, so every plain file goes, not only those with the task
        // extension; subdirectories are kept.
        File[] files = getTasksDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }
}
