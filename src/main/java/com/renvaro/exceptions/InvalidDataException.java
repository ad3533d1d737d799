/*
 * Checked exception for data of the wrong form, with a generic default message when the caller
 * gives none.
 */
package com.renvaro.exceptions;

/**
 * Thrown when received or stored data is not of the expected form.
 */
public class InvalidDataException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidDataException() {
        super("The data is not in the expected format");
    }

    public InvalidDataException(String message) {
        super(message);
    }
}
