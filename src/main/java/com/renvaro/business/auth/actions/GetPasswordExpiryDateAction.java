/*
 * Wraps getPasswordExpiryDateFromServer on the given credentials as an action that
 * IdentityServiceActionCaller runs once the network is available.
 */
package com.renvaro.business.auth.actions;

import com.renvaro.business.auth.AuthenticationOperationException;
import com.renvaro.business.auth.NewUserCredentials;

/**
 * Fetches the expiry date of the user's password from the Identity service into the credentials.
 */
public class GetPasswordExpiryDateAction extends IdentityServiceAction {

    public GetPasswordExpiryDateAction(NewUserCredentials credentials) {
        super(credentials);
    }

    @Override
    public void perform() throws AuthenticationOperationException {
        credentials.getPasswordExpiryDateFromServer();
    }

    /**
     * The caller adds " failed" to this name when the call throws, so this name appears in the
     * warning log.
     */
    @Override
    public String getName() {
        return "Get password expiry date";
    }
}
