/*
 * Unchecked format error; because it is an IllegalArgumentException, handlers for that type also
 * catch it.
 */
package com.renvaro.exceptions;

/**
 * Thrown when text, such as a file name, is not in the expected format.
 */
public class FormatException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public FormatException(String message) {
        super(message);
    }
}
