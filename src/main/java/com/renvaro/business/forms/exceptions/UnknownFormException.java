/*
 * Checked exception with a message and, optionally, the cause of the failed read.
 */
package com.renvaro.business.forms.exceptions;

/**
 * Thrown when a form definition cannot be found or read.
 */
public class UnknownFormException extends Exception {
    public UnknownFormException(String message) {
        super(message);
    }

    public UnknownFormException(String message, Throwable cause) {
        super(message, cause);
    }
}
