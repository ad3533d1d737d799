/*
 * Base for the identity actions: each subclass acts on the credentials it was built with,
 * implements perform for one service call, and implements getName for the log line written when
 * that call fails.
 */
package com.renvaro.business.auth.actions;

import com.renvaro.business.auth.AuthenticationOperationException;
import com.renvaro.business.auth.NewUserCredentials;

/**
 * One call to the Identity service on behalf of a user's credentials, run by
 * IdentityServiceActionCaller.
 */
public abstract class IdentityServiceAction {
    /**
     * Shared with subclasses and final, so an action always works on the same credentials object.
     */
    protected final NewUserCredentials credentials;

    protected IdentityServiceAction(NewUserCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Makes the call and stores its result in the credentials.
     */
    public abstract void perform() throws AuthenticationOperationException;

    /**
     * A short name for the log.
     */
    public abstract String getName();
}
