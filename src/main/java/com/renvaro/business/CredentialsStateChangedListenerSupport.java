package com.renvaro.business;

import com.renvaro.common.DataEventObject;
import com.renvaro.common.EventListenerSupportBase;

/**
 * Listener list for credential state changes; the event carries the new state.
 */
public class CredentialsStateChangedListenerSupport
        extends EventListenerSupportBase<CredentialsStateChangedListener, DataEventObject<CredentialsState>> {

    @Override
    public void fireEvent(CredentialsStateChangedListener listener, DataEventObject<CredentialsState> eventObject) {
        listener.onCredentialsStateChanged(eventObject.getData());
    }
}
