/*
 * Callback for scheduler updates, delivered through CommsSchedulerUpdatedEventSupport with a plain
 * EventObject.
 */
package com.renvaro.business.comms;

import java.util.EventObject;

/**
 * Told when the comms scheduler's current request or pending queue changes.
 */
public interface CommsSchedulerUpdatedEventListener {
    void onCommsSchedulerUpdated(EventObject eventObject);
}
