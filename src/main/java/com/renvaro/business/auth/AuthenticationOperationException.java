/*
 * Unchecked exception for authentication failures, with a helper that repackages the last caught
 * exception under a new message.
 */
package com.renvaro.business.auth;

/**
 * A step of authentication (login, credential refresh, account storage) failed. The cause, when
 * there is one, is the underlying failure.
 */
public class AuthenticationOperationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AuthenticationOperationException(String message) {
        super(message);
    }

    public AuthenticationOperationException(Throwable cause) {
        super(cause);
    }

    public AuthenticationOperationException(Throwable cause, String message) {
        super(message, cause);
    }

    /**
     * Turns the last exception of a failed action into an AuthenticationOperationException with the
     * given message. An AuthenticationOperationException is unwrapped first, so its own cause is
     * kept as the cause; with no exception at all the result has no cause.
     */
    public static AuthenticationOperationException repackageAuthException(String message, Exception cause) {
        Throwable root = cause;
        // For example an AuthenticationOperationException wrapping an IOException becomes a new
        // exception whose cause is that IOException, avoiding a doubled wrapper; one with no cause
        // is itself kept as the cause.
        if (cause instanceof AuthenticationOperationException && cause.getCause() != null) {
            root = cause.getCause();
        }
        return root == null ? new AuthenticationOperationException(message)
                : new AuthenticationOperationException(root, message);
    }
}
