/*
 * Event object passed to ConfigSettingsChangeListener that carries the source and the name of the
 * changed setting, so a single listener can tell settings apart.
 */
package com.renvaro.business.config;

import java.util.EventObject;

/**
 * Raised when a config setting is written with a new value; carries the setting's name.
 */
public class ConfigSettingChangedEventObject extends EventObject {
    private final String _settingName;

    public ConfigSettingChangedEventObject(Object source, String settingName) {
        super(source);
        _settingName = settingName;
    }

    public String getSettingName() {
        return _settingName;
    }
}
