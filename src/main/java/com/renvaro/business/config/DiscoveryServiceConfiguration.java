package com.renvaro.business.config;

import com.renvaro.business.InvalidServiceConfigurationFileException;
import com.renvaro.common.EmptyEventObject;
import com.renvaro.common.EventListenerSupportBase;
import com.renvaro.common.NullSafeComparison;
import com.renvaro.common.StringUtility;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class which holds the list of configured service locations
 * of the discovery application
 */
@SuppressWarnings("WeakerAccess")
public final class DiscoveryServiceConfiguration {
    /**
     * Action which is issued to launch the UI to edit the discovery configuration
     */
    public static final String LaunchServiceConfigurationAction = "com.renvaro.discoveryServiceConfiguration";

    /**
     * Dispatches the updated event to registered listeners
     */
    public static class UpdatedEventListenerSupport extends EventListenerSupportBase<UpdateEventListener, EventObject> {
        private UpdatedEventListenerSupport() {

        }

        @Override
        public void fireEvent(UpdateEventListener eventListener, EventObject eventInfo) {
            eventListener.discoveryServiceConfigurationUpdated(eventInfo);
        }
    }

    private static UpdatedEventListenerSupport _listenerSupport = new UpdatedEventListenerSupport();

    private static boolean effectiveServiceHasChanged = false;

    private DiscoveryServiceConfiguration() {


    }

    private static List<DiscoveryServiceLocation> _serviceConfigurations;

    private static final String _settingKey = "DiscoveryServiceConfiguration";

    /**
     * Listener for changes to the discovery service configuration
     */
    public interface UpdateEventListener {
        /**
         * Called after the discovery service configuration is updated
         *
         * @param eventArgs the event arguments
         */
        public void discoveryServiceConfigurationUpdated(EventObject eventArgs);
    }

    /**
     * Add a new service configuration to the list of configurations
     *
     * @param serviceConfiguration the configuration details
     */
    public static void addServiceConfiguration(DiscoveryServiceLocation serviceConfiguration) {
        // Records the URL of the first available entry so the change can be detected after the
        // add.
        DiscoveryServiceLocation firstValidServiceConfiguration = getFirstValidServiceConfiguration();
        URL prevFirstConfig =
                firstValidServiceConfiguration == null ? null : firstValidServiceConfiguration.getServiceUrl();

        getServiceConfigurations().add(serviceConfiguration);

        DiscoveryServiceLocation configurationNow = getFirstValidServiceConfiguration();
        if (NullSafeComparison.isEqual(prevFirstConfig, configurationNow == null ? null : configurationNow.getServiceUrl())) {
            return;
        }

        // Only a change of the effective service sets the flag; saveServiceConfiguration consumes
        // and clears it.
        effectiveServiceHasChanged = true;
    }

    /**
     * Get a valid discovery service configured for this copy of the UI
     *
     * @return Valid discovery service configuration
     */
    public static DiscoveryServiceLocation getFirstValidServiceConfiguration() {
        for (DiscoveryServiceLocation discoveryServiceLocation : getServiceConfigurations()) {
            if (discoveryServiceLocation != null && discoveryServiceLocation.getIsAvailable()) {
                return discoveryServiceLocation;
            }
        }

        return null;
    }

    /**
     * Get the service configurations for this copy of the application
     *
     * @return the list of service locations
     */
    public static List<DiscoveryServiceLocation> getServiceConfigurations() {
        // If the stored configuration is invalid, the list keeps the entries parsed before the
        // failing line, because loadServiceConfiguration creates the list before parsing.
        try {
            if (_serviceConfigurations == null)
                loadServiceConfiguration();

        } catch (InvalidServiceConfigurationFileException e) {

        }

        return _serviceConfigurations;
    }

    /**
     * Check if we have knowledge of more than one discovery environment
     *
     * @return true if we know of deployments to different environments.
     */
    public static boolean isMultipleEnvironments() {
        // Fewer than two entries can never span environments; otherwise every entry is compared
        // with the first one's environment.
        if (!(getServiceConfigurations().size() > 1))
            return false;
        String env = _serviceConfigurations.get(0).getEnvironment();

        for (DiscoveryServiceLocation serviceConfiguration : _serviceConfigurations) {
            if (!env.equals(serviceConfiguration.getEnvironment()))
                return true;

        }

        return false;
    }

    /**
     * Determine if there is a valid discovery service configuration present
     *
     * @return true if there is a valid discovery service configured to use
     */
    public static boolean isValidDiscoveryServiceConfigPresent() {
        List<DiscoveryServiceLocation> configs = getServiceConfigurations();
        // Defensive check; the list is normally non-null once a load has been attempted.
        if (configs == null)
            return false;

        for (DiscoveryServiceLocation discoveryServiceLocation : configs) {
            if (discoveryServiceLocation.getIsAvailable())
                return true;
        }

        return false;
    }

    /**
     * Load the service configuration details
     *
     * @throws InvalidServiceConfigurationFileException if the stored configuration is invalid
     */
    public static void loadServiceConfiguration() throws InvalidServiceConfigurationFileException {
        // A fresh list replaces any previous one, even when nothing is stored or parsing fails.
        _serviceConfigurations = new ArrayList<DiscoveryServiceLocation>();
        String configString = ConfigSettings.getInstance().getValueString(_settingKey);
        if (!StringUtility.isNullOrEmpty(configString)) {
            try {
                readConfiguration(configString);
            } catch (InvalidServiceConfigurationFileException e) {
                EventLog.addLogEntry(LogSeverity.Error, String.format(
                        "Invalid service configuration: %1$s", configString));
                throw e;
            } catch (IOException e) {
                EventLog.addLogEntry(LogSeverity.Error, "Unable to read the service configuration: " + e.getMessage());
            }
        }
    }

    private static void onUpdated() {
        EventObject e = new EmptyEventObject();
        _listenerSupport.fireEvent(e);
    }

    private static void readConfiguration(String configString) throws InvalidServiceConfigurationFileException,
            IOException {
        BufferedReader configReader = null;
        try {
            configReader = new BufferedReader(new StringReader(configString));
            String configurationLine = null;
            while ((configurationLine = configReader.readLine()) != null) {
                // Not trimmed: empty leading or trailing tab fields (name, environment, customer
                // id) are part of the entry.
                if (StringUtility.isNullOrEmpty(configurationLine.trim()))
                    continue;
                DiscoveryServiceLocation config = new DiscoveryServiceLocation(configurationLine);
                _serviceConfigurations.add(config);
            }
        } finally {
            if (configReader != null)
                configReader.close();
            // Runs even when parsing fails, so the last-used setting reflects whatever entries
            // were read.
            updateLastUsedEnvironmentSetting();
        }
    }

    /**
     * Register a callback to be triggered when the DiscoveryServiceConfiguration is updated
     *
     * @param eventListener the callback to register
     */
    public static void registerUpdatedEventListener(UpdateEventListener eventListener) {
        _listenerSupport.registerListener(eventListener);
    }

    /**
     * Remove the service configuration at the given index
     *
     * @param index the index of the service configuration to remove
     */
    public static void removeServiceConfiguration(int index) {
        DiscoveryServiceLocation firstValidServiceConfiguration = getFirstValidServiceConfiguration();
        URL prevFirstConfig =
                firstValidServiceConfiguration == null ? null : firstValidServiceConfiguration.getServiceUrl();

        // Throws IndexOutOfBoundsException for a bad index before the flag is touched.
        getServiceConfigurations().remove(index);

        DiscoveryServiceLocation configurationNow = getFirstValidServiceConfiguration();
        if (NullSafeComparison.isEqual(prevFirstConfig, configurationNow == null ? null : configurationNow.getServiceUrl())) {
            return;
        }

        effectiveServiceHasChanged = true;
    }

    /**
     * Writes one line per entry, in the format readConfiguration parses back.
     */
    private static void saveConfigurationFile() {
        StringBuilder sb = new StringBuilder(_serviceConfigurations.size());
        for (DiscoveryServiceLocation location : _serviceConfigurations) {
            sb.append(String.format("%s\n", location.createConfigurationString()));
        }

        ConfigSettings.getInstance().setValueString(_settingKey, sb.toString());
    }

    public static void saveServiceConfiguration() {
        // Changes made through add, remove and update are stored only here. Listeners are notified
        // last, after the setting is written.
        saveConfigurationFile();
        if (effectiveServiceHasChanged) {
            updateLastUsedEnvironmentSetting();
            effectiveServiceHasChanged = false;
        }
        onUpdated();
    }

    /**
     * Set the DiscoveryServiceConfiguration URL, using the format
     * "https://serverName:portNumber/environment/..."
     * <p>
     * Any existing service configurations are replaced.
     *
     * @param name       the user-friendly description
     * @param serviceUrl the full URL to the service
     * @throws InvalidServiceConfigurationFileException if the URL does not match the expected format
     */
    public static void setDiscoveryServiceURLDirectly(String name, String serviceUrl)
            throws InvalidServiceConfigurationFileException {
        // Loading first guarantees the list exists before it is cleared (a malformed stored entry
        // does not stop it); what was loaded is then discarded, so only the new entry remains.
        getServiceConfigurations().clear();

        Pattern pattern =
                Pattern.compile("https://(.*?):([0-9]*)/((.*?)/.*)");
        Matcher matcher = pattern.matcher(serviceUrl);

        if (!matcher.find())
            throw new InvalidServiceConfigurationFileException("Couldn't match string " + serviceUrl);


        String serverName = matcher.group(1);
        String portNumber = matcher.group(2);
        String serviceStart = matcher.group(3);
        String envName = matcher.group(4);

        // The constructor takes customer id before environment; the customer id is left empty
        // here.
        DiscoveryServiceLocation dsl = new DiscoveryServiceLocation(name, serverName, portNumber, serviceStart, "", envName);
        _serviceConfigurations.add(dsl);

        // Persists the new list and notifies listeners.
        saveServiceConfiguration();
    }

    /**
     * unregister a callback, so it is no longer called when the DiscoveryServiceConfiguration is updated
     *
     * @param eventListener the callback to remove
     */
    public static void unregisterUpdatedEventListener(UpdateEventListener eventListener) {
        _listenerSupport.unregisterListener(eventListener);
    }

    private static void updateLastUsedEnvironmentSetting() {
        DiscoveryServiceLocation l = getFirstValidServiceConfiguration();
        // Stores null when no entry has an environment set.
        ConfigSettings.getInstance().setValueString("LastDiscoveryService", l == null ? null : l.createConfigurationString());
    }

    /**
     * Update the service configuration at the given index
     *
     * @param index         the index at which to update the service configuration
     * @param serviceConfig the new service configuration
     */
    public static void updateServiceConfiguration(int index, DiscoveryServiceLocation serviceConfig) {
        DiscoveryServiceLocation firstValidServiceConfiguration = getFirstValidServiceConfiguration();
        URL prevFirstConfig =
                firstValidServiceConfiguration == null ? null : firstValidServiceConfiguration.getServiceUrl();

        // Throws IndexOutOfBoundsException for a bad index.
        getServiceConfigurations().set(index, serviceConfig);

        DiscoveryServiceLocation configurationNow = getFirstValidServiceConfiguration();
        if (NullSafeComparison.isEqual(prevFirstConfig, configurationNow == null ? null : configurationNow.getServiceUrl())) {
            return;
        }

        effectiveServiceHasChanged = true;
    }
}
