/*
 * Checked exception for history that cannot be stored with the task. It takes a message and,
 * optionally, the lower-level cause.
 */
package com.renvaro.business.tasks.exceptions;

/**
 * Thrown when a task's navigation history cannot be saved with the task.
 */
public class FailedToStoreNavigationHistoryException extends Exception {
    public FailedToStoreNavigationHistoryException(String message) {
        super(message);
    }

    public FailedToStoreNavigationHistoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
