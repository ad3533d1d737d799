/*
 * Wraps getPermissionsFromServer on the given credentials as an IdentityServiceAction; the caller
 * supplies the network wait, the logging and the kept exception.
 */
package com.renvaro.business.auth.actions;

import com.renvaro.business.auth.AuthenticationOperationException;
import com.renvaro.business.auth.NewUserCredentials;

/**
 * Fetches the user's permissions from the Identity service into the credentials.
 */
public class GetPermissionsAction extends IdentityServiceAction {

    /**
     * The base class holds these credentials, and the fetched permissions go into them.
     */
    public GetPermissionsAction(NewUserCredentials credentials) {
        super(credentials);
    }

    @Override
    public void perform() throws AuthenticationOperationException {
        credentials.getPermissionsFromServer();
    }

    @Override
    public String getName() {
        return "Get permissions";
    }
}
