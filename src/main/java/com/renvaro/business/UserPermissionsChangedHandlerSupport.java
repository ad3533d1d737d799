/*
 * Adapts the generic listener support to permission changes: fireEvent hands each event, whose
 * data is the refreshed permission list, straight to the listener's onUserPermissionsChanged.
 */
package com.renvaro.business;

import com.renvaro.common.DataEventObject;
import com.renvaro.common.EventListenerSupportBase;
import com.renvaro.services.identity.Permission;

import java.util.List;

/**
 * Listener list for user permission changes.
 */
public class UserPermissionsChangedHandlerSupport
        extends EventListenerSupportBase<UserPermissionsChangedListener, DataEventObject<List<Permission>>> {

    @Override
    public void fireEvent(UserPermissionsChangedListener listener, DataEventObject<List<Permission>> eventObject) {
        listener.onUserPermissionsChanged(eventObject);
    }
}
