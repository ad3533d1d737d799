/*
 * Wraps getUserPropertiesFromService on the given credentials as an IdentityServiceAction, so the
 * caller can wait for the network, run it once and log a failure under its name.
 */
package com.renvaro.business.auth.actions;

import com.renvaro.business.auth.AuthenticationOperationException;
import com.renvaro.business.auth.NewUserCredentials;

/**
 * Fetches the user's properties from the Identity service into the credentials.
 */
public class GetPropertiesAction extends IdentityServiceAction {

    public GetPropertiesAction(NewUserCredentials credentials) {
        super(credentials);
    }

    /**
     * Any exception thrown here is caught by the caller.
     */
    @Override
    public void perform() throws AuthenticationOperationException {
        credentials.getUserPropertiesFromService();
    }

    @Override
    public String getName() {
        return "Get properties";
    }
}
