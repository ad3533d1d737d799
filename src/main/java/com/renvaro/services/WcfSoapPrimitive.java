package com.renvaro.services;

/**
 * A single SOAP value with its element namespace and name.
 *
 * @param <T> the value type
 */
public class WcfSoapPrimitive<T> {
    private final String _namespace;
    private final String _name;
    private final T _value;

    public WcfSoapPrimitive(String namespace, String name, T value) {
        _namespace = namespace;
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public T getValue() {
        return _value;
    }

    /**
     * The value as element text; null when there is no value.
     */
    public String toSoapText() {
        return _value == null ? null : _value.toString();
    }

    @Override
    public String toString() {
        return String.valueOf(_value);
    }
}
