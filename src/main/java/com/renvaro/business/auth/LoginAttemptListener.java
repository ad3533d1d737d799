/*
 * Callback for the shared login-attempt flag held by LoginFunctions, told only on a change.
 */
package com.renvaro.business.auth;

/**
 * Told when a login attempt starts or ends.
 */
public interface LoginAttemptListener {
    void onLoginAttemptStateChanged(boolean attemptInProgress);
}
