package com.renvaro.business;

import java.util.EventObject;

/**
 * Event raised when a user has been authenticated; carries the user name.
 */
public class AuthenticatedEventObject extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String userName;

    public AuthenticatedEventObject(Object source, String userName) {
        super(source);
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
