package com.renvaro.business;

import com.renvaro.common.EventListenerSupportBase;

import java.util.EventObject;

/**
 * Listener list for invalid credential notifications.
 */
public class InvalidCredentialsHandlerSupport extends EventListenerSupportBase<InvalidCredentialsListener, EventObject> {

    @Override
    public void fireEvent(InvalidCredentialsListener listener, EventObject eventObject) {
        listener.onInvalidCredentials(eventObject);
    }
}
