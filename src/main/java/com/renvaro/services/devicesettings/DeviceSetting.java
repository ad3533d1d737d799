package com.renvaro.services.devicesettings;

import com.renvaro.services.identity.NameValuePair;

/**
 * One device setting provisioned by the server: a name and its value.
 */
public class DeviceSetting extends NameValuePair {
    public DeviceSetting(String name, String value) {
        super(name, value);
    }
}
