/*
 * Callers ask for a service address or the token service URI, and both go through resolve. resolve
 * builds a key from the effective discovery entry and reuses _resolved only while that key
 * matches. On a miss it calls the discovery service, normalises the returned service names and
 * publishes a new Resolved in one volatile write, so readers never see a key paired with another
 * environment's addresses. No lock is taken, so threads that miss together may each call the
 * discovery service, and the last write wins. getEnvironment reads the cache but never triggers
 * discovery.
 */
package com.renvaro.business;

import com.renvaro.business.config.ConfigSettings;
import com.renvaro.business.config.DiscoveryServiceConfiguration;
import com.renvaro.business.config.DiscoveryServiceLocation;
import com.renvaro.common.StringUtility;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.FaultException;
import com.renvaro.services.InvalidResultException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.discovery.DiscoveryServiceClient;
import com.renvaro.services.discovery.ServiceEnvironment;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the addresses of the web services. The effective discovery service entry (the first
 * configured entry with an environment, else setting LastDiscoveryService) is asked once for
 * its environment; the environment, the service addresses and the token service URI are then
 * cached until that entry changes. Addresses are used as given.
 */
public enum ServiceLocator {
    /**
     * Enum singleton: the JVM creates Instance once.
     */
    Instance;

    private static final String TAG = "ServiceLocator";

    /**
     * What one discovery call gave, with the LastDiscoveryService entry it was made for.
     */
    private static final class Resolved {
        /**
         * The entry's configuration string; equality with the current one is the whole cache test.
         */
        final String discoveryKey;
        final ServiceEnvironment environment;
        /**
         * Keys are normalised names and values are the addresses as discovery gave them; filled
         * before the object is published and not changed after.
         */
        final Map<String, String> addresses;

        Resolved(String discoveryKey, ServiceEnvironment environment, Map<String, String> addresses) {
            this.discoveryKey = discoveryKey;
            this.environment = environment;
            this.addresses = addresses;
        }
    }

    /**
     * Volatile so a Resolved written by one thread is seen whole by others; null until the first
     * discovery and after reset.
     */
    private volatile Resolved _resolved;

    /**
     * The address of the named service, e.g. "Integration Workflow". Names match without regard
     * to spaces or case.
     *
     * @throws RequestedServiceNotAvailableException the environment has no such service
     * @throws ServiceUnavailableException           the discovery service could not be asked
     */
    public String getServiceAddress(String serviceName) throws RequestedServiceNotAvailableException, ServiceUnavailableException {
        Resolved resolved = resolve();
        // The caller's name is normalised to match the stored keys, so "integration workflow" and
        // "IntegrationWorkflow" both find "Integration Workflow".
        String address = resolved.addresses.get(normalise(serviceName));
        if (address == null) {
            // The message names the environment returned by discovery, not the configured one.
            throw new RequestedServiceNotAvailableException(String.format("The service '%1$s' is not available in environment '%2$s'",
                    serviceName, resolved.environment.getEnvironment()));
        }
        return address;
    }

    /**
     * The name of the current environment, or null when no discovery service is configured.
     */
    public String getEnvironment() {
        DiscoveryServiceLocation location = getEffectiveLocation();
        if (location == null) {
            return null;
        }
        Resolved resolved = _resolved;
        // The cache is used only when it was built for the same entry; otherwise the configured
        // environment name is returned without asking the service.
        if (resolved != null && location.createConfigurationString().equals(resolved.discoveryKey)) {
            return resolved.environment.getEnvironment();
        }
        return location.getEnvironment();
    }

    /**
     * The token service URI of the current environment. When the discovery service cannot be
     * asked, the last stored TokenServerUrl setting is returned (null if none).
     */
    public String getTokenServiceUri() {
        try {
            // A missing entry, a bad address and a failed discovery all arrive as
            // ServiceUnavailableException and fall back to the stored value.
            return resolve().environment.getTokenServiceUri();
        } catch (ServiceUnavailableException e) {
            EventLog.logException(TAG, LogSeverity.Warning, e, "Unable to get the token service URI; using the stored one");
            ConfigSettings settings = ConfigSettings.getInstance();
            if (settings.hasSetting(ConfigSettings.KnownSettings.TokenServerUrl)) {
                String stored = settings.getValueString(ConfigSettings.KnownSettings.TokenServerUrl);
                // An empty stored value counts as none.
                return StringUtility.isNullOrEmpty(stored) ? null : stored;
            }
            return null;
        }
    }

    /**
     * Drops the cached environment so that the next call asks the discovery service again.
     */
    public void reset() {
        // The next resolve calls the discovery service even when the entry is unchanged.
        _resolved = null;
    }

    private Resolved resolve() throws ServiceUnavailableException {
        DiscoveryServiceLocation location = getEffectiveLocation();
        if (location == null) {
            throw new ServiceUnavailableException("No discovery service with an environment is configured", null);
        }
        String key = location.createConfigurationString();
        Resolved cached = _resolved;
        if (cached != null && key.equals(cached.discoveryKey)) {
            return cached;
        }

        URL discoveryUrl = location.getServiceUrl();
        if (discoveryUrl == null) {
            // A null address ends resolution before any call, and the message names the server.
            throw new ServiceUnavailableException("Invalid discovery service address for " + location.getServerName(), null);
        }
        EventLog.addLogEntry(TAG, LogSeverity.Information,
                String.format("Discovering environment '%1$s' at %2$s", location.getEnvironment(), discoveryUrl));
        ServiceEnvironment environment;
        try {
            environment = new DiscoveryServiceClient(discoveryUrl, ConfigSettings.KnownSettings.getKeepAliveHttps())
                    .getEnvironment(location.getEnvironment());
        } catch (ServiceFaultException | FaultException | InvalidResultException e) {
            throw new ServiceUnavailableException(
                    String.format("Discovery of environment '%1$s' failed: %2$s", location.getEnvironment(), e.getMessage()), e);
        }

        Map<String, String> addresses = new HashMap<>();
        // Names are normalised on the way in; two names that differ only in spaces or case
        // collide, and the later one in iteration order wins.
        for (Map.Entry<String, String> entry : environment.getServiceAddresses().entrySet()) {
            addresses.put(normalise(entry.getKey()), entry.getValue());
        }
        Resolved resolved = new Resolved(key, environment, addresses);
        // Replaces any earlier cache in one write.
        _resolved = resolved;
        return resolved;
    }

    /**
     * The first configured entry with an environment, else the entry named by
     * LastDiscoveryService (which is brought up to date only when the entries are next loaded);
     * null when there is none.
     */
    private static DiscoveryServiceLocation getEffectiveLocation() {
        // A null configuration list skips straight to the stored setting; otherwise
        // getFirstValidServiceConfiguration is asked twice.
        if (DiscoveryServiceConfiguration.getServiceConfigurations() != null
                && DiscoveryServiceConfiguration.getFirstValidServiceConfiguration() != null) {
            return DiscoveryServiceConfiguration.getFirstValidServiceConfiguration();
        }
        ConfigSettings settings = ConfigSettings.getInstance();
        String last = settings.getValueString(ConfigSettings.KnownSettings.LastDiscoveryService);
        if (!StringUtility.isNullOrEmpty(last)) {
            try {
                // The stored string is parsed back into a location; an unreadable one is logged
                // and treated as no entry, and an unavailable one is ignored.
                DiscoveryServiceLocation location = new DiscoveryServiceLocation(last);
                if (location.getIsAvailable()) {
                    return location;
                }
            } catch (InvalidServiceConfigurationFileException e) {
                EventLog.logException(TAG, LogSeverity.Warning, e, "Unreadable LastDiscoveryService setting");
            }
        }
        return null;
    }

    private static String normalise(String serviceName) {
        // Removes only space characters, then lower-cases with Locale.ROOT so the result does not
        // depend on the device language; null gives an empty string.
        return serviceName == null ? "" : serviceName.replace(" ", "").toLowerCase(Locale.ROOT);
    }
}
