/*
 * Callback for user property loads; the event's data is the UserPropertyCollection now held.
 */
package com.renvaro.business;

import com.renvaro.common.DataEventObject;

/**
 * Told when the current user's properties have been loaded or refreshed.
 */
public interface UserPropertiesChangedListener {
    void onUserPropertiesChanged(DataEventObject<UserPropertyCollection> eventObject);
}
