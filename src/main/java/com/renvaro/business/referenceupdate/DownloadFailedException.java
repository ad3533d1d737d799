/*
 * Checked exception for a failed download; for the manifest fetch, the service fills canRetry from
 * the comms request's own retry flag.
 */
package com.renvaro.business.referenceupdate;

/**
 * Thrown when the download of a reference data item fails. Carries whether trying again may help.
 */
public class DownloadFailedException extends Exception {
    private final boolean _canRetry;

    public DownloadFailedException(String message, Throwable cause, boolean canRetry) {
        super(message, cause);
        _canRetry = canRetry;
    }

    public boolean getCanRetry() {
        return _canRetry;
    }
}
