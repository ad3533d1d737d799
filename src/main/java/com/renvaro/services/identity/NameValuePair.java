/*
 * Immutable holder of one name and one value, both fixed at construction; either may be null,
 * since nothing here checks them.
 */
package com.renvaro.services.identity;

/**
 * A named value, such as a user property.
 */
public class NameValuePair {
    private final String _name;
    private final String _value;

    public NameValuePair(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }
}
