/*
 * Callback for permission refreshes; implementers read the new permission list from the event's
 * data and are reached through UserPermissionsChangedHandlerSupport.
 */
package com.renvaro.business;

import com.renvaro.common.DataEventObject;
import com.renvaro.services.identity.Permission;

import java.util.List;

/**
 * Told when the current user's permissions have been refreshed; the event carries the new list.
 */
public interface UserPermissionsChangedListener {
    void onUserPermissionsChanged(DataEventObject<List<Permission>> eventObject);
}
