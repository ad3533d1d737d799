/*
 * Checked exception for unreadable task files. WorkingTask(Task) also throws it when a task has no
 * working copy.
 */
package com.renvaro.business.tasks.exceptions;

/**
 * Thrown when a stored task or working task file cannot be read.
 */
public class FailedToLoadTaskException extends Exception {
    public FailedToLoadTaskException(String message) {
        super(message);
    }

    public FailedToLoadTaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
