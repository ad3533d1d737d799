package com.renvaro.business.config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.common.EventListenerSupportBase;
import com.renvaro.common.Guard;
import com.renvaro.services.devicesettings.DeviceSetting;
import com.renvaro.utilities.EventLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides access to configuration settings.
 */
public class ConfigSettings {
    /**
     * Lazily created singleton with no synchronization. Calling createInstance() again replaces
     * it, dropping registered listeners and provisioned-key marks.
     */
    private static ConfigSettings instance;

    private ConfigSettingsChangedEventSupport _configSettingsChangedSupport = new ConfigSettingsChangedEventSupport();
    private SharedPreferences _settings;

    /**
     * Held in memory only. After a process start nothing counts as server-provisioned until
     * getSettingsFromServer() succeeds.
     */
    private Set<String> serverProvisionedKeys = new HashSet<String>();

    private IServerSettingsTranslator settingsTranslator = null;

    /**
     * Sets a boolean setting.
     */
     public void setValueBoolean(String name, boolean value)
    {
        // The overloads without a force flag never overwrite a server-provisioned key.
        setValueBoolean(name, value, false);
    }

    /**
     * Sets an integer setting.
     */
     public void setValueInt(String name, int value) {
        setValueInt(name, value, false);
    }

    /**
     * Sets a long setting.
     */
     public void setValueLong(String name, long value) {
        setValueLong(name, value, false);
    }

    /**
     * Sets a string setting.
     */
     public void setValueString(String name, String value)
    {
        setValueString(name, value, false);
    }

    /**
     * Sets a boolean setting.
     * @param force Whether to set the value even if it was provisioned by the server.
     */
    public void setValueBoolean(String name, boolean value, boolean force) {
        if (force || !isProvisionedByServer(name)) {
            /*
             * Check if the value from the store is the same data type.
             * If it's not the same data type, an exception is thrown,
             * then the value from the settings store is removed.
             */
            try {
                // A probe read: if another type is stored under this name, the ClassCastException
                // leads to that value being removed before the new one is written.
                getSettings().getBoolean(name, false);
            } catch (ClassCastException ex) {
                SharedPreferences.Editor oldDataTypeEditor = getSettings().edit();
                oldDataTypeEditor.remove(name);
                oldDataTypeEditor.commit();
            }

            SharedPreferences.Editor editor = getSettings().edit();
            editor.putBoolean(name, value);
            editor.commit();

            // The boolean, int and long setters raise the change event even when the value is
            // unchanged. Only setValueString() skips unchanged values.
            onConfigSettingsChanged(name);
        }
    }

    /**
     * Sets an integer setting.
     * @param force Whether to set the value even if it was provisioned by the server.
     */
    public void setValueInt(String name, int value, boolean force) {
        if (force || !isProvisionedByServer(name)) {
            /*
             * Check if the value from the store is the same data type.
             * If it's not the same data type, an exception is thrown,
             * then the value from the settings store is removed.
             */
            try {
                getSettings().getInt(name, 0);
            } catch (ClassCastException ex) {
                SharedPreferences.Editor oldDataTypeEditor = getSettings().edit();
                oldDataTypeEditor.remove(name);
                oldDataTypeEditor.commit();
            }

            SharedPreferences.Editor editor = getSettings().edit();
            editor.putInt(name, value);
            editor.commit();

            onConfigSettingsChanged(name);
        }
    }

    /**
     * Sets a long setting.
     * @param force Whether to set the value even if it was provisioned by the server.
     */
    public void setValueLong(String name, long value, boolean force) {
        if (force || !isProvisionedByServer(name)) {
            /*
             * Check if the value from the store is the same data type.
             * If it's not the same data type, an exception is thrown,
             * then the value from the settings store is removed.
             */
            try {
                getSettings().getLong(name, 0);
            } catch (ClassCastException ex) {
                SharedPreferences.Editor oldDataTypeEditor = getSettings().edit();
                oldDataTypeEditor.remove(name);
                oldDataTypeEditor.commit();
            }

            SharedPreferences.Editor editor = getSettings().edit();
            editor.putLong(name, value);
            editor.commit();

            onConfigSettingsChanged(name);
        }
    }

    /**
     * Sets a string setting.
     * @param force Whether to set the value even if it was provisioned by the server.
     */
    public void setValueString(String name, String value, boolean force) {
        if (force || !isProvisionedByServer(name)) {
            String previousData;
            try {
                previousData = getSettings().getString(name, null);
            } catch (ClassCastException ex) {
                // Another type is stored under this name: remove it, as the other setters do.
                getSettings().edit().remove(name).commit();
                previousData = null;
            }

            // A write and an event happen only on null to value, or on value to a different value.
            // Writing null removes the key, and writing null over a missing key does nothing.
            if (previousData == null && value != null || previousData != null && !previousData.equals(value)) {
                SharedPreferences.Editor editor = getSettings().edit();
                if (value == null)
                    editor.remove(name);
                else
                    editor.putString(name, value);
                editor.commit();

                onConfigSettingsChanged(name);
            }
        }
    }

    private ConfigSettings() {
    }

    /**
     * Creates an instance of <see cref="ConfigSettings"/>.
     */
     public static void createInstance() {
        instance = new ConfigSettings();
    }

    /**
     * Gets the instance of <see cref="ConfigSettings"/>.
     */
     public static ConfigSettings getInstance() {
        if (instance == null)
            createInstance();

        return instance;
    }

    /**
     * Resolved on first use, so the global context must be available by then.
     */
    private SharedPreferences getSettings() {
        if (_settings == null) {
            _settings = PreferenceManager.getDefaultSharedPreferences(ApplicationBase.getGlobalContext());
        }
        return _settings;
    }

    private void onConfigSettingsChanged(String name) {
        // Switching discovery service forgets every provisioned mark, so the non-forced setters
        // can write those keys again.
        if (name.equals(KnownSettings.LastDiscoveryService)) serverProvisionedKeys.clear();

        if (_configSettingsChangedSupport.hasListeners()) {
            ConfigSettingChangedEventObject eventObject = new ConfigSettingChangedEventObject(this, name);
            _configSettingsChangedSupport.fireEvent(eventObject);
        }
    }

    /**
     * Gets settings from the server.
     */
    public void getSettingsFromServer() {
        DeviceSettingsServiceActionCaller serviceCaller = new DeviceSettingsServiceActionCaller();

        // On failure the provisioned set is left untouched. On success it is rebuilt only from
        // this response.
        if (serviceCaller.getDeviceSettingsWithRetry()) {
            serverProvisionedKeys.clear();

            final List<DeviceSetting> deviceSettings = serviceCaller.getRetrievedSettings();

            for (DeviceSetting deviceSetting : deviceSettings) {
                // Each setting is applied on its own. If one throws, it is logged and that key is
                // not marked provisioned.
                try {
                    String name = deviceSetting.getName();

                    //Check with the translator if there is one, to see whether to accept or ignore this key
                    if (settingsTranslator != null) {
                        // A rejected key is neither stored nor marked. A null local key keeps the
                        // server name.
                        if (settingsTranslator.isServerKeyAccepted(name)) {
                            //If so, translate the key if it's appropriate to do so
                            String localKey = settingsTranslator.getLocalKeyFromServerKey(name);
                            if (localKey != null) name = localKey;
                        } else continue;
                    }

                    String stringValue = deviceSetting.getValue();

                    boolean storeValue = true;
                    //Check with the translator if there is one, to see whether to handle the value locally or not
                    if (settingsTranslator != null) {
                        // A value handled locally is not stored but is still marked provisioned
                        // below.
                        if (settingsTranslator.handleValueLocally(deviceSetting.getName(), stringValue, ConfigSettings.getInstance())) storeValue = false;
                        else {
                            //If not, translate the value locally if it's appropriate to do so
                            String localValue = settingsTranslator.getLocalValueFromServerValue(deviceSetting.getName(), stringValue);
                            if (localValue != null) stringValue = localValue;
                        }
                    }

                    // Uses the non-forced setter. If the response repeats a name, the first entry
                    // marks it provisioned, so later entries with that name are not written.
                    if (storeValue) setValueString(name, stringValue);

                    // Marked after the store, so the store itself is not blocked by the
                    // provisioned check.
                    serverProvisionedKeys.add(name);

                } catch (Exception e) {
                    EventLog.logException(e, "Error in applying server-provisioned config setting, key: " + deviceSetting.getName() + " and value: " + deviceSetting.getValue());
                }
            }

            //Now we know all server settings we recognise, we can remove local settings for which we no longer have a server counterpart
            if (settingsTranslator != null) {
                // Built from the raw server names, not the translated local names.
                ArrayList<String> presentKeys = new ArrayList<String>();
                for (DeviceSetting d: deviceSettings) presentKeys.add(d.getName());
                settingsTranslator.removeDeletedKeys(presentKeys, ConfigSettings.getInstance());
            }
        }
    }

    /**
     * Gets a boolean setting.
     */
    public boolean getValueBoolean(String name, boolean defaultValue) {
        Guard.argumentNotNullOrEmpty(name, "name");

        try {
            // On a type mismatch this call returns the default, and the stored string is rewritten
            // as a boolean for later calls. For example, a stored "true" gives the default now and
            // true afterwards. parseBoolean never throws, so any other string becomes false.
            return getSettings().getBoolean(name, defaultValue);
        } catch (ClassCastException ex) {
            /*
             * The wrong data type was specified for the get; now we prove convenience
             * to existing clients by...
             * a) returning the default value
             * b) cleaning up the stored value as it's the wrong data type for a get
             */
            SharedPreferences.Editor editor = getSettings().edit();
            try {
                // If the stored value is not a string either, this throws before remove is queued,
                // and the commit leaves the stored value as it was.
                String value = getSettings().getString(name, Boolean.toString(defaultValue));

                /* Remove and then "re-add as the correct data type." */
                editor.remove(name);
                editor.putBoolean(name,  Boolean.parseBoolean(value));
            } catch (Exception ex2) {
                // Ignore. 
            } finally {
                editor.commit();
            }

            return defaultValue;
        }
    }

    /**
     * Gets an integer setting.
     */
    public int getValueInt(String name, int defaultValue) {
        Guard.argumentNotNullOrEmpty(name, "name");

        try {
            return getSettings().getInt(name, defaultValue);
        } catch (ClassCastException ex) {
            /*
             * The wrong data type was specified for the get; now we prove convenience
             * to existing clients by...
             * a) returning the default value
             * b) cleaning up the stored value as it's the wrong data type for a get
             */
            SharedPreferences.Editor editor = getSettings().edit();
            try {
                // For example, a stored "42" gives the default now and the int 42 afterwards. For
                // "asdf", remove is already queued when parseInt throws, so the commit deletes the
                // key.
                String value = getSettings().getString(name, Integer.toString(defaultValue));

                /* Remove and then "re-add as the correct data type." */
                editor.remove(name);
                editor.putInt(name,  Integer.parseInt(value));
            } catch(Exception ex2) {
                // Ignore. eg. value is "asdf" and can't be converted to an int.
            } finally {
                editor.commit();
            }

            return defaultValue;
        }
    }

    /**
     * Gets a long setting.
     */
    public long getValueLong(String name, long defaultValue) {
        Guard.argumentNotNullOrEmpty(name, "name");

        try {
            return getSettings().getLong(name, defaultValue);
        } catch (ClassCastException ex) {
            /*
             * The wrong data type was specified for the get; now we prove convenience
             * to existing clients by...
             * a) returning the default value
             * b) cleaning up the stored value as it's the wrong data type for a get
             */
            SharedPreferences.Editor editor = getSettings().edit();
            try {
                // Same conversion as the int case: a stored string that cannot be parsed ends up
                // deleted, and this call returns the default.
                String value = getSettings().getString(name, Long.toString(defaultValue));

                /* Remove and then "re-add as the correct data type." */
                editor.remove(name);
                editor.putLong(name,  Long.parseLong(value));
            } catch(Exception ex2) {
                // Ignore. eg. value is "asdf" and can't be converted to a long.
            } finally {
                editor.commit();
            }

            return defaultValue;
        }
    }

    /**
     * Gets a string setting.
     */
    public String getValueString(String name) {
        Guard.argumentNotNullOrEmpty(name, "name");

        // A missing key reads as an empty string, not null. Use hasSetting() to tell missing from
        // empty.
        return getSettings().getString(name, "");
    }

    /**
     * Returns true if this key is present in the internal settings store.
     */
    public boolean hasSetting(String key) {
        return getSettings().contains(key);
    }

    /**
     * Returns true if this key was provisioned by the server
     */
    public boolean isProvisionedByServer(String key) {
        return serverProvisionedKeys.contains(key);
    }

    /**
     * Registers an event listener for a config setting changing.
     */
    public void registerConfigSettingsChangedListener(ConfigSettingsChangeListener listener) {
        _configSettingsChangedSupport.registerListener(listener);
    }

    /**
     * Removes a local setting.
     */
    public void removeSetting(String key) {
        // No event is raised for a key that was not present.
        if (hasSetting(key)) {
            SharedPreferences.Editor editor = getSettings().edit();
            editor.remove(key);
            editor.commit();
            onConfigSettingsChanged(key);
        }
    }

    /**
     * Registers a {@link IServerSettingsTranslator} so that the class can decide how to translate provisioned settings received from the server into local application-required settings or names.
     */
    public void setServerSettingsTranslator(IServerSettingsTranslator settingsTranslator) {
        this.settingsTranslator = settingsTranslator;
    }

    /**
     * Unregisters an event listener.
     */
    public void unregisterConfigSettingsChangedListener(ConfigSettingsChangeListener listener) {
        _configSettingsChangedSupport.unregisterListener(listener);
    }

    public static final class KnownSettings {
        private static int _defaultMaxColumns = 2;
        private static boolean _defaultAutoUploadLogs = false;
        private static boolean _defaultDemoDevice = false;
        private static boolean _defaultKeepAliveHttps = false;

        public final static String DeveloperModeActive = "DeveloperModeActive";

        /** Stores a Boolean indicating whether logs are uploaded automatically. */
        public final static String AutoUploadLogs = "AutoUploadLogs";
        /** Stores a Boolean indicating whether demo settings are active on this device. */
        public final static String DemoDevice = "DemoDevice"; 
        /** Stores a Boolean indicating whether the application will use https:// for all WCF base addresses. */
        public final static String KeepAliveHttps = "KeepAliveHttps";

        public static final String ClearSharedStorage = "ClearSharedStorage";      

        public static final String CustomerId = "CustomerId";
        public static final String LastUserName = "LastUserName";

        public static final String DiscoveryServiceConfiguration = "DiscoveryServiceConfiguration";

        /** Whether satellite view is shown in the location picker. */
        public static final String SatelliteViewShownInLocationPicker = "SatelliteViewShownInLocationPicker";

        public static final String LastDiscoveryService = "LastDiscoveryService";

        public static final String CrashReportsEnabled = "CrashReportsEnabled";
        public static final String TokenServerUrl = "TokenServerUrl";

        public static boolean getDemoDevice() { return ConfigSettings.getInstance().getValueBoolean(KnownSettings.DemoDevice, _defaultDemoDevice); }
        public static boolean getKeepAliveHttps() { return ConfigSettings.getInstance().getValueBoolean(KnownSettings.KeepAliveHttps, _defaultKeepAliveHttps); }
        public static boolean isAutoUploadLogs() { return ConfigSettings.getInstance().getValueBoolean(AutoUploadLogs, _defaultAutoUploadLogs); }
        public static Boolean isCrashReportingEnabled() {
            // Returns null when the setting was never stored, to tell "unset" apart from
            // "disabled".
            if (!ConfigSettings.getInstance().hasSetting(CrashReportsEnabled)) return null; // Differentiate between no settings and no crash reporting.
            return ConfigSettings.getInstance().getValueBoolean(CrashReportsEnabled, false);
        }
        public static boolean isSatelliteViewShownInLocationPicker() {
            return ConfigSettings.getInstance().getValueBoolean(SatelliteViewShownInLocationPicker, false);
        }
        public static void setAutoUploadLogs(boolean value) { ConfigSettings.getInstance().setValueBoolean(AutoUploadLogs, value); }
        public static void setCrashReportingEnabled(Boolean value) {
            // Null removes the stored choice but leaves the crash collector as it is. Only a
            // non-null value is pushed to it.
            if (value == null) ConfigSettings.getInstance().removeSetting(CrashReportsEnabled);
            else {
                ConfigSettings.getInstance().setValueBoolean(CrashReportsEnabled, value);
                FirebaseCrashlytics.getInstance().core.setCrashlyticsCollectionEnabled(value);
            }
        }
        public static void setDemoDevice(boolean value) { ConfigSettings.getInstance().setValueBoolean(KnownSettings.DemoDevice, value); }
        public static void setKeepAliveHttps(boolean value) { ConfigSettings.getInstance().setValueBoolean(KnownSettings.KeepAliveHttps, value); }
        public static void setSatelliteViewShownInLocationPicker(boolean value) { ConfigSettings.getInstance().setValueBoolean(SatelliteViewShownInLocationPicker, value); }
    }

    public class ConfigSettingsChangedEventSupport extends EventListenerSupportBase<ConfigSettingsChangeListener, ConfigSettingChangedEventObject>
    {
        private ConfigSettingsChangedEventSupport() {
        }

        @Override
        public void fireEvent(ConfigSettingsChangeListener target, ConfigSettingChangedEventObject eventObject) {
            // Null listener entries are skipped.
            if (target != null) target.onConfigSettingChanged(eventObject);
        }
    }
}
