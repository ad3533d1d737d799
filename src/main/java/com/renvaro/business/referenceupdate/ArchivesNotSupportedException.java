/*
 * Checked exception whose message names the refused file; the service catches it for that item and
 * carries on with the others.
 */
package com.renvaro.business.referenceupdate;

/**
 * Thrown when the server sends an archive item but the update was started without archive support.
 */
public class ArchivesNotSupportedException extends Exception {
    public ArchivesNotSupportedException(String message) {
        super(message);
    }
}
