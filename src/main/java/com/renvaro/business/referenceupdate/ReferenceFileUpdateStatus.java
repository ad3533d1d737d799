/*
 * Statuses set by ReferenceUpdateService: Pending, then UpToDate, Deleted or Failed, or
 * Downloading, Downloaded and Updated.
 */
package com.renvaro.business.referenceupdate;

/**
 * Progress of one reference file through an update.
 */
public enum ReferenceFileUpdateStatus {
    Pending,
    UpToDate,
    Downloading,
    Downloaded,
    Updated,
    Deleted,
    Failed
}
