/*
 * Callback that receives a ConfigSettingChangedEventObject naming the changed setting.
 */
package com.renvaro.business.config;

/**
 * Told when a config setting changes.
 */
public interface ConfigSettingsChangeListener {
    void onConfigSettingChanged(ConfigSettingChangedEventObject eventObject);
}
