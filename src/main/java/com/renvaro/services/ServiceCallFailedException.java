package com.renvaro.services;

/**
 * Thrown when a web service call fails without a SOAP fault, e.g. the server answers with an
 * unexpected HTTP status.
 */
public class ServiceCallFailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceCallFailedException(String message) {
        super(message);
    }

    public ServiceCallFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
