/*
 * Single-method callback that MessagesUpdatedEventListenerSupport invokes with the event holding
 * the message list.
 */
package com.renvaro.business.messaging;

import com.renvaro.common.DataEventObject;

import java.util.List;

/**
 * Told when the user's messages change; the event carries all messages, newest first.
 */
public interface MessagesUpdatedEventListener {
    void onMessagesUpdated(DataEventObject<List<Message>> eventObject);
}
