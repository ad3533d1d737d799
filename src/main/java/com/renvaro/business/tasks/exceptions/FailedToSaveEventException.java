/*
 * Checked exception for failed event writes. It takes a message and, optionally, the cause;
 * Task.complete can throw it.
 */
package com.renvaro.business.tasks.exceptions;

/**
 * Thrown when a task event cannot be written, moved or quarantined.
 */
public class FailedToSaveEventException extends Exception {
    public FailedToSaveEventException(String message) {
        super(message);
    }

    public FailedToSaveEventException(String message, Throwable cause) {
        super(message, cause);
    }
}
