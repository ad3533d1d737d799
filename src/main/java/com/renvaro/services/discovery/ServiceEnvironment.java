package com.renvaro.services.discovery;

import java.util.Collections;
import java.util.Map;

/**
 * What the Discovery service holds for one environment: its name, the token service URI and the
 * address of each service by name.
 */
public class ServiceEnvironment {
    private final String _environment;
    private final String _tokenServiceUri;
    private final Map<String, String> _serviceAddresses;

    public ServiceEnvironment(String environment, String tokenServiceUri, Map<String, String> serviceAddresses) {
        _environment = environment;
        _tokenServiceUri = tokenServiceUri;
        _serviceAddresses = Collections.unmodifiableMap(serviceAddresses);
    }

    public String getEnvironment() {
        return _environment;
    }

    public String getTokenServiceUri() {
        return _tokenServiceUri;
    }

    /**
     * Service addresses keyed by service name as the Discovery service gives them.
     */
    public Map<String, String> getServiceAddresses() {
        return _serviceAddresses;
    }
}
