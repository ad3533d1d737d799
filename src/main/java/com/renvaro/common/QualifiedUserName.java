package com.renvaro.common;

import java.util.Locale;

/**
 * A user name as the services know it, possibly qualified with a domain ("DOMAIN\\user" or
 * "user@domain"). Names compare without regard to case.
 */
public class QualifiedUserName {
    private final String _userName;

    public QualifiedUserName(String userName) {
        // Because of the trim, " bob " and "BOB" are equal and share a hash.
        _userName = userName == null ? null : userName.trim();
    }

    /**
     * The full name as given, domain included.
     */
    public String getUserName() {
        return _userName;
    }

    @Override
    public String toString() {
        return _userName == null ? "" : _userName;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof QualifiedUserName)) {
            return false;
        }
        String otherName = ((QualifiedUserName) other)._userName;
        return _userName == null ? otherName == null : _userName.equalsIgnoreCase(otherName);
    }

    @Override
    public int hashCode() {
        // Lower-casing with the root locale puts names that differ only in case on the same hash,
        // as equals requires.
        return _userName == null ? 0 : _userName.toLowerCase(Locale.ROOT).hashCode();
    }
}
