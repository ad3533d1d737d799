/*
 * Carries a fixed message; ReferenceUpdateService turns it into a cancelled outcome rather than a
 * failure.
 */
package com.renvaro.business.referenceupdate;

/**
 * Thrown when the download of a reference data item is cancelled.
 */
public class DownloadCancelledException extends Exception {
    public DownloadCancelledException() {
        super("The reference data download was cancelled");
    }
}
