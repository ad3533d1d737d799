/*
 * Checked exception for event files that cannot be read. It takes a message and, optionally, the
 * cause.
 */
package com.renvaro.business.tasks.exceptions;

/**
 * Thrown when a stored task event file cannot be read.
 */
public class FailedToLoadEventException extends Exception {
    public FailedToLoadEventException(String message) {
        super(message);
    }

    public FailedToLoadEventException(String message, Throwable cause) {
        super(message, cause);
    }
}
