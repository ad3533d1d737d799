package com.renvaro.business;

/**
 * Told when the state of the current user's credentials changes.
 */
public interface CredentialsStateChangedListener {
    void onCredentialsStateChanged(CredentialsState newState);
}
