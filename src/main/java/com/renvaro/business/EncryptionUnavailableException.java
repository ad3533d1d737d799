package com.renvaro.business;

/**
 * Thrown when data cannot be encrypted or decrypted because no data key is available.
 */
public class EncryptionUnavailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public EncryptionUnavailableException(String message) {
        super(message);
    }
}
