/*
 * Adapts the generic listener support to user property changes: fireEvent passes each event,
 * carrying the loaded UserPropertyCollection, to the listener's onUserPropertiesChanged.
 */
package com.renvaro.business;

import com.renvaro.common.DataEventObject;
import com.renvaro.common.EventListenerSupportBase;

/**
 * Listener list for user property changes.
 */
public class UserPropertiesChangedHandlerSupport
        extends EventListenerSupportBase<UserPropertiesChangedListener, DataEventObject<UserPropertyCollection>> {

    @Override
    public void fireEvent(UserPropertiesChangedListener listener, DataEventObject<UserPropertyCollection> eventObject) {
        listener.onUserPropertiesChanged(eventObject);
    }
}
