/*
 * A checked exception, so callers must handle or declare it; the two-argument form keeps an
 * underlying failure as the cause.
 */
package com.renvaro.services;

/**
 * Thrown when a web service reply cannot be read or lacks the expected result.
 */
public class InvalidResultException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidResultException(String message) {
        super(message);
    }

    public InvalidResultException(String message, Throwable cause) {
        super(message, cause);
    }
}
