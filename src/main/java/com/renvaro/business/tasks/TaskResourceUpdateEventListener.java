/*
 * The event's data is the TaskResource that changed; its getters give the new state.
 */
package com.renvaro.business.tasks;

import com.renvaro.common.DataEventObject;

import java.util.EventListener;

/**
 * Told whenever a task resource changes status or download progress.
 */
public interface TaskResourceUpdateEventListener extends EventListener {
    void onTaskResourceUpdated(DataEventObject<TaskResource> event);
}
