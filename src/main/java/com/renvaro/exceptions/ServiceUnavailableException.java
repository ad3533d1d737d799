/*
 * Checked exception for a service that cannot be reached or misbehaves, whose only constructor
 * takes both a message and the underlying cause.
 */
package com.renvaro.exceptions;

/**
 * Thrown when a service cannot be reached or does not answer as a service should.
 */
public class ServiceUnavailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
