package com.renvaro.business;

/**
 * Told when a user has been authenticated.
 */
public interface AuthenticatedEventListener {
    void onAuthenticated(AuthenticatedEventObject eventObject);
}
