/*
 * Checked exception carrying only a message; ServiceLocator.getServiceAddress throws it when no
 * normalised service name matches.
 */
package com.renvaro.business;

/**
 * Thrown when the current environment has no service of the requested name.
 */
public class RequestedServiceNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public RequestedServiceNotAvailableException(String message) {
        super(message);
    }
}
