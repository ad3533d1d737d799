/*
 * Binds the generic listener support to TaskResourceUpdateEventListener. Events fired through the
 * base class, either synchronously or asynchronously, end up in this method.
 */
package com.renvaro.business.tasks;

import com.renvaro.common.DataEventObject;
import com.renvaro.common.EventListenerSupportBase;

/**
 * Keeps the TaskResourceUpdateEventListeners and delivers resource updates to them.
 */
public class TaskResourceUpdateEventListenerSupport
        extends EventListenerSupportBase<TaskResourceUpdateEventListener, DataEventObject<TaskResource>> {
    @Override
    public void fireEvent(TaskResourceUpdateEventListener listener, DataEventObject<TaskResource> event) {
        // Called once per listener per event by the base class.
        listener.onTaskResourceUpdated(event);
    }
}
