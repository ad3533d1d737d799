package com.renvaro.services.discovery;

import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.FaultException;
import com.renvaro.services.InvalidResultException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.WcfServiceClient;

import org.w3c.dom.Element;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of the Discovery service, which needs no credentials.
 */
public class DiscoveryServiceClient extends WcfServiceClient {
    public DiscoveryServiceClient(URL url, boolean keepAliveHttps) {
        super("Discovery", url, keepAliveHttps, null, null);
    }

    /**
     * The named environment's token service URI and service addresses. Fault 50404 for an
     * unknown environment.
     */
    public ServiceEnvironment getEnvironment(String environmentName)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        Element result = requireResult(invoke("GetEnvironment", param("environmentName", environmentName)), "GetEnvironment");
        Map<String, String> addresses = new LinkedHashMap<>();
        for (Element service : children(child(result, "Services"), "ServiceAddress")) {
            String name = text(service, "Name");
            String address = text(service, "Address");
            if (name != null && address != null) {
                addresses.put(name.trim(), address.trim());
            }
        }
        String environment = text(result, "Environment");
        return new ServiceEnvironment(environment != null ? environment : environmentName, text(result, "TokenServiceUri"), addresses);
    }
}
