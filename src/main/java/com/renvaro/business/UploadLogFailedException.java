/*
 * Checked exception for a failed log upload, carrying a message and, through the second
 * constructor, the underlying cause.
 */
package com.renvaro.business;

/**
 * Thrown when the device log, or one of its attachments, could not be uploaded.
 */
public class UploadLogFailedException extends Exception {
    public UploadLogFailedException(String message) {
        super(message);
    }

    public UploadLogFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
