/*
 * Checked exception for failed task writes. WorkingTask also uses it when form data is unreadable
 * or there is no owning task.
 */
package com.renvaro.business.tasks.exceptions;

/**
 * Thrown when a task or working task cannot be written to its file.
 */
public class FailedToSaveTaskException extends Exception {
    public FailedToSaveTaskException(String message) {
        super(message);
    }

    public FailedToSaveTaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
