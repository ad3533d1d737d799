/*
 * Unchecked, so it passes up through code that declares no exceptions; it carries only the fault's
 * message, not the fault itself.
 */
package com.renvaro.services;

/**
 * Thrown when a web service rejects the pass token as invalid or expired (fault 54004). It is not
 * a ServiceFaultException, so a request's own handling of service faults leaves it to the comms
 * scheduler, which has the token renewed.
 */
public class SecurityTokenExpiredException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * The error code a service uses for an invalid or expired token.
     */
    public static final int ErrorCode = 54004;

    public SecurityTokenExpiredException(ServiceFault fault) {
        super(fault.getMessage());
    }
}
