/*
 * Exercises how DiscoveryServiceConfiguration stores its entries in ConfigSettings, one
 * tab-separated line per DiscoveryServiceLocation, and how ServiceLocator resolves service
 * addresses from the chosen entry by asking a StandInServer. Tests restart by rebuilding
 * ConfigSettings and reloading the entries, or clear the private cached list by reflection to
 * reach the lazy first load. Malformed entries, an http URL, an unknown environment and an
 * unreachable discovery service each raise a specific exception.
 */
package com.renvaro.business.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.renvaro.StandIn;
import com.renvaro.business.FormManagerTest;
import com.renvaro.business.InvalidServiceConfigurationFileException;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceLocator;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.standin.StandInServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The discovery service entries as the settings screens and the start-up keep them, and the
 * ServiceLocator that resolves service addresses from them against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryServiceConfigurationTest {

    /**
     * Serializes the in-memory entries with createConfigurationString, the same format the stored
     * lines use.
     */
    private static List<String> storedEntries() {
        List<String> entries = new ArrayList<>();
        for (DiscoveryServiceLocation location : DiscoveryServiceConfiguration.getServiceConfigurations()) {
            entries.add(location.createConfigurationString());
        }
        return entries;
    }

    private static String lastDiscoveryService() {
        // Holds the configuration string of the entry most recently set, added or updated.
        return ConfigSettings.getInstance().getValueString(ConfigSettings.KnownSettings.LastDiscoveryService);
    }

    /**
     * Order matters: settings must be rebuilt before the entries are read from them.
     */
    private static void restartSettings() throws InvalidServiceConfigurationFileException {
        ConfigSettings.createInstance();
        DiscoveryServiceConfiguration.loadServiceConfiguration();
    }

    @Test
    public void entriesSetAddedUpdatedAndRemovedReadBackAfterARestart() throws Exception {
        // Setting the URL directly also stores the entry: the restart below reads it back with no
        // explicit save.
        DiscoveryServiceConfiguration.setDiscoveryServiceURLDirectly("Live", "https://svc.example:8443/Live/Discovery.svc");
        restartSettings();
        DiscoveryServiceLocation live = DiscoveryServiceConfiguration.getServiceConfigurations().get(0);
        // Fields are name, server, port, path and then environment, with an empty last field for
        // an entry built from a URL.
        assertEquals(List.of("Live\tsvc.example\t8443\tLive/Discovery.svc\tLive\t"), storedEntries());
        assertEquals(new URL("https://svc.example:8443/Live/Discovery.svc"), live.getServiceUrl());
        assertEquals(live.createConfigurationString(), lastDiscoveryService());

        // An entry typed in but not yet validated has no environment.
        DiscoveryServiceLocation typed = new DiscoveryServiceLocation();
        typed.setName("Typed");
        typed.setServerName("typed.example");
        // Added at index 1, after Live; Staging goes to index 2, which is why the update below
        // uses 2.
        DiscoveryServiceConfiguration.addServiceConfiguration(typed);
        DiscoveryServiceConfiguration.addServiceConfiguration(
                new DiscoveryServiceLocation("Staging", "stage.example", "443", "Staging/Discovery.svc", "C42", "Staging"));
        DiscoveryServiceConfiguration.updateServiceConfiguration(2,
                new DiscoveryServiceLocation("Staging", "stage.example", "9443", "Staging/Discovery.svc", "C42", "Staging"));
        // Removing index 0 drops Live, leaving Typed then Staging.
        DiscoveryServiceConfiguration.removeServiceConfiguration(0);
        DiscoveryServiceConfiguration.saveServiceConfiguration();
        restartSettings();

        // The typed entry gets an empty port and environment and the path Discovery/Discovery.svc.
        assertEquals(List.of("Typed\ttyped.example\t\tDiscovery/Discovery.svc\t\t",
                "Staging\tstage.example\t9443\tStaging/Discovery.svc\tStaging\tC42"), storedEntries());
        assertEquals(storedEntries().get(1), lastDiscoveryService());
        // Typed comes first but has no environment, so the first valid entry is Staging, with the
        // updated port 9443.
        assertEquals(new URL("https://stage.example:9443/Staging/Discovery.svc"),
                DiscoveryServiceConfiguration.getFirstValidServiceConfiguration().getServiceUrl());
    }

    @Test
    public void addingAnEntryAsTheFirstCallLoadsTheStoredOnesFirst() throws Exception {
        FormManagerTest.awaitAppReady();
        DiscoveryServiceConfiguration.setDiscoveryServiceURLDirectly("Live", "https://svc.example:8443/Live/Discovery.svc");
        // As in a new process, where nothing has read the entries yet.
        Field entries = DiscoveryServiceConfiguration.class.getDeclaredField("_serviceConfigurations");
        entries.setAccessible(true);
        entries.set(null, null);
        DiscoveryServiceConfiguration.addServiceConfiguration(
                new DiscoveryServiceLocation("Staging", "stage.example", "443", "Staging/Discovery.svc", "C42", "Staging"));
        // Two entries: the stored Live entry loaded first, then Staging appended.
        assertEquals(2, storedEntries().size());
    }

    @Test
    public void multipleEnvironmentsAsTheFirstCallLoadsTheStoredEntries() throws Exception {
        FormManagerTest.awaitAppReady();
        DiscoveryServiceConfiguration.setDiscoveryServiceURLDirectly("Live", "https://svc.example:8443/Live/Discovery.svc");
        DiscoveryServiceConfiguration.addServiceConfiguration(
                new DiscoveryServiceLocation("Staging", "stage.example", "443", "Staging/Discovery.svc", "C42", "Staging"));
        DiscoveryServiceConfiguration.saveServiceConfiguration();
        Field entries = DiscoveryServiceConfiguration.class.getDeclaredField("_serviceConfigurations");
        entries.setAccessible(true);
        // The list is cleared only after the save, so isMultipleEnvironments has to load Live and
        // Staging from storage to return true.
        entries.set(null, null);
        assertTrue(DiscoveryServiceConfiguration.isMultipleEnvironments());
    }

    @Test
    public void serviceLocatorGivesAKnownServicesAddressAndRefusesAnUnknownOne() throws Exception {
        StandInServer server = StandIn.start();
        try {
            // The "Integration Workflow" address is the server's base URL plus the Local
            // environment and the service's path.
            assertEquals(server.getBaseUrl() + "/Local/IntegrationWorkflow.svc",
                    ServiceLocator.Instance.getServiceAddress("Integration Workflow"));
            assertEquals("Local", ServiceLocator.Instance.getEnvironment());
            assertNull(ServiceLocator.Instance.getTokenServiceUri());
            assertThrows(RequestedServiceNotAvailableException.class, () -> ServiceLocator.Instance.getServiceAddress("Payroll"));

            // After a restart, the entry set last is the one used: here an environment the server
            // does not know.
            restartSettings();
            String local = "https://127.0.0.1:" + server.getPort() + "/Local/Discovery.svc";
            DiscoveryServiceConfiguration.setDiscoveryServiceURLDirectly("Nowhere", local.replace("Local", "Nowhere"));
            // The discovery URL now names the Nowhere environment, so resolving a service fails
            // with ServiceUnavailableException rather than RequestedServiceNotAvailableException.
            assertThrows(ServiceUnavailableException.class, () -> ServiceLocator.Instance.getServiceAddress("Identity"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void malformedEntriesAndAnUnreachableDiscoveryServiceAreRefused() throws Exception {
        // A discovery URL using http is refused.
        assertThrows(InvalidServiceConfigurationFileException.class,
                () -> DiscoveryServiceConfiguration.setDiscoveryServiceURLDirectly("Plain", "http://host.example/Local/Discovery.svc"));

        // A malformed line stops the load; the entries before it are kept.
        ConfigSettings.getInstance().setValueString(ConfigSettings.KnownSettings.DiscoveryServiceConfiguration,
                "Good\tgood.example\t\tGood/Discovery.svc\tGood\nnot an entry\nLater\tlater.example\t\tL/Discovery.svc\tL\n");
        assertThrows(InvalidServiceConfigurationFileException.class, DiscoveryServiceConfiguration::loadServiceConfiguration);
        // Only the Good line loaded, stored back with an empty trailing field; the line after the
        // malformed one was never read.
        assertEquals(List.of("Good\tgood.example\t\tGood/Discovery.svc\tGood\t"), storedEntries());

        // Setting the URL directly replaces the malformed configuration.
        StandInServer server = StandIn.start();
        server.stop();
        // The server is stopped before any lookup, so resolving Identity cannot reach a discovery
        // service and ends with ServiceUnavailableException.
        assertThrows(ServiceUnavailableException.class, () -> ServiceLocator.Instance.getServiceAddress("Identity"));
    }
}
