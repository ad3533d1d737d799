package com.renvaro.services;

/**
 * Thrown when a web service rejects the pass token as invalid or expired (fault 54004).
 */
public class SecurityTokenExpiredException extends ServiceFaultException {
    private static final long serialVersionUID = 1L;

    /**
     * The error code a service uses for an invalid or expired token.
     */
    public static final int ErrorCode = 54004;

    public SecurityTokenExpiredException(ServiceFault fault) {
        super(fault);
    }
}
