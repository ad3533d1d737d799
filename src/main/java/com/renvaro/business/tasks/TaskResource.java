/*
 * Holds one resource's name, download state, progress and last access time in memory. Whoever
 * downloads the resource updates these fields, and listeners are told of changes through
 * TaskResourceUpdateEventListenerSupport.
 */
package com.renvaro.business.tasks;

import java.util.Date;

/**
 * A file a task refers to, downloaded on demand from the task resources service and cached
 * under its name.
 */
public class TaskResource {
    private final String _name;
    /**
     * A new resource always starts as NotDownloaded with 0 percent.
     */
    private TaskResourceStatus _status = TaskResourceStatus.NotDownloaded;
    /**
     * Stored exactly as given, with no range check.
     */
    private int _percentDownloaded;
    /**
     * Null until setLastAccessed is called.
     */
    private Date _lastAccessed;

    public TaskResource(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public TaskResourceStatus getStatus() {
        return _status;
    }

    public void setStatus(TaskResourceStatus status) {
        _status = status;
    }

    public int getPercentDownloaded() {
        return _percentDownloaded;
    }

    public void setPercentDownloaded(int percentDownloaded) {
        _percentDownloaded = percentDownloaded;
    }

    public Date getLastAccessed() {
        return _lastAccessed;
    }

    public void setLastAccessed(Date lastAccessed) {
        _lastAccessed = lastAccessed;
    }

    @Override
    public String toString() {
        // For example "plan.pdf (Downloading, 40%)".
        return _name + " (" + _status + ", " + _percentDownloaded + "%)";
    }
}
