/*
 * Immutable pair of a user name and a display name, set once in the constructor and only read
 * afterwards; neither value is checked for null.
 */
package com.renvaro.services.identity;

/**
 * A user's name and display name as held by the Identity service.
 */
public class User {
    private final String _userName;
    private final String _displayName;

    public User(String userName, String displayName) {
        _userName = userName;
        _displayName = displayName;
    }

    public String getUserName() {
        return _userName;
    }

    public String getDisplayName() {
        return _displayName;
    }
}
