package com.renvaro.business;

import java.util.EventObject;

/**
 * Told when the current credentials have been found to be invalid.
 */
public interface InvalidCredentialsListener {
    void onInvalidCredentials(EventObject eventObject);
}
