package com.renvaro.services.identity;

/**
 * A user's name and display name as held by the Identity service.
 */
public class User {
    private String _userName;
    private String _displayName;

    public User() {
    }

    public User(String userName, String displayName) {
        _userName = userName;
        _displayName = displayName;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }
}
