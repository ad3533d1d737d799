/*
 * Wraps one credentials call, getEncryptionKeyFromServer, as an action that
 * IdentityServiceActionCaller can run after waiting for the network, and can log by name.
 */
package com.renvaro.business.auth.actions;

import com.renvaro.business.auth.AuthenticationOperationException;
import com.renvaro.business.auth.NewUserCredentials;

/**
 * Fetches the user's data encryption key from the Identity service into the credentials.
 */
public class GetEncryptionAction extends IdentityServiceAction {

    public GetEncryptionAction(NewUserCredentials credentials) {
        super(credentials);
    }

    @Override
    public void perform() throws AuthenticationOperationException {
        // Any exception thrown here goes up to the caller, which logs it and keeps it.
        credentials.getEncryptionKeyFromServer();
    }

    @Override
    public String getName() {
        return "Get encryption key";
    }
}
