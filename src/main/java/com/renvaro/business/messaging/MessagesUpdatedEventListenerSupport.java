/*
 * Binds the generic listener registry to MessagesUpdatedEventListener by routing each delivered
 * event to onMessagesUpdated.
 */
package com.renvaro.business.messaging;

import com.renvaro.common.DataEventObject;
import com.renvaro.common.EventListenerSupportBase;

import java.util.List;

/**
 * Listener list for message updates.
 */
public class MessagesUpdatedEventListenerSupport extends EventListenerSupportBase<MessagesUpdatedEventListener, DataEventObject<List<Message>>> {
    @Override
    public void fireEvent(MessagesUpdatedEventListener listener, DataEventObject<List<Message>> eventObject) {
        // The event object is passed through unchanged, so every listener sees the same list
        // instance.
        listener.onMessagesUpdated(eventObject);
    }
}
