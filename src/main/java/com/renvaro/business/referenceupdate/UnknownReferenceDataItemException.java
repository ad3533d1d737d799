/*
 * Checked exception with a fixed message, raised when the server says a reference data item no
 * longer exists.
 */
package com.renvaro.business.referenceupdate;

/**
 * Thrown when the server reports that a reference data item no longer exists.
 */
public class UnknownReferenceDataItemException extends Exception {
    public UnknownReferenceDataItemException() {
        super("The reference data item no longer exists on the server");
    }
}
