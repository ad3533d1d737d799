/*
 * Immutable result that runUpdate builds and hands to both its caller and the completed listeners.
 */
package com.renvaro.business.referenceupdate;

/**
 * The outcome of a reference update run.
 */
public class ReferenceUpdateCompletionDetails {
    private final boolean _succeeded;
    private final boolean _cancelled;
    /**
     * Zero for cancelled and failed runs, as the service builds them.
     */
    private final int _updatedFileCount;
    private final Throwable _error;

    public ReferenceUpdateCompletionDetails(boolean succeeded, boolean cancelled, int updatedFileCount, Throwable error) {
        _succeeded = succeeded;
        _cancelled = cancelled;
        _updatedFileCount = updatedFileCount;
        _error = error;
    }

    public boolean getSucceeded() {
        return _succeeded;
    }

    public boolean getCancelled() {
        return _cancelled;
    }

    /**
     * How many files were added, updated or deleted.
     */
    public int getUpdatedFileCount() {
        return _updatedFileCount;
    }

    /**
     * Why the run failed, or null.
     */
    public Throwable getError() {
        return _error;
    }

    @Override
    public String toString() {
        // Success takes precedence over cancellation, and cancellation over failure; for example,
        // a failure with no error prints "Reference update failed: " with nothing after it.
        return _succeeded ? "Reference update succeeded, " + _updatedFileCount + " file(s) changed"
                : _cancelled ? "Reference update cancelled" : "Reference update failed: " + (_error == null ? "" : _error.getMessage());
    }
}
