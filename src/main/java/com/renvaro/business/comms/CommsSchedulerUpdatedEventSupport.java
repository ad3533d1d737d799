/*
 * Binds the generic listener support to comms scheduler listeners: fireEvent hands one
 * EventObject, unchanged, to one listener's onCommsSchedulerUpdated.
 */
package com.renvaro.business.comms;

import com.renvaro.common.EventListenerSupportBase;

import java.util.EventObject;

/**
 * Listener list for comms scheduler updates.
 */
public class CommsSchedulerUpdatedEventSupport extends EventListenerSupportBase<CommsSchedulerUpdatedEventListener, EventObject> {
    @Override
    public void fireEvent(CommsSchedulerUpdatedEventListener listener, EventObject eventObject) {
        listener.onCommsSchedulerUpdated(eventObject);
    }
}
