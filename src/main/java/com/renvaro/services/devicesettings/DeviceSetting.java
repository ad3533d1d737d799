package com.renvaro.services.devicesettings;

/**
 * One device setting provisioned by the server.
 */
public class DeviceSetting {
    private String _name;
    private String _value;

    public DeviceSetting() {
    }

    public DeviceSetting(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }
}
