/*
 * Covers ConfigSettings in two roles: a typed key-value store whose values survive
 * ConfigSettings.createInstance and notify listeners by setting name, and the target of
 * getSettingsFromServer, which stores the signed-in user's device settings and marks those keys as
 * provisioned so ordinary setters cannot overwrite them. An IServerSettingsTranslator installed
 * before a sync decides which server keys are taken, under which local names and values, and which
 * are handled by the translator itself.
 */
package com.renvaro.business.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvaro.StandIn;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ConfigSettings as the app uses it: typed settings with defaults, and the device settings the
 * server provisions (GetAllDeviceSettings on the stand-in server, signed in as alice).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigSettingsTest {
    /**
     * Server key whose value from the server is "30"; the translator test maps it to a local key.
     */
    private static final String RETENTION_SERVER_KEY = "Delete Unused Task Resources After Days";

    @Test
    public void typedSettingsReadBackWithDefaultsAndAfterARestart() {
        ConfigSettings settings = ConfigSettings.getInstance();
        List<String> changed = new ArrayList<>();
        // Listener collects setting names in the order the setters fire.
        settings.registerConfigSettingsChangedListener(e -> changed.add(e.getSettingName()));

        // Absent keys return the default passed in, and getValueString without a default returns
        // an empty string.
        assertEquals(7, settings.getValueInt("Columns", 7));
        assertEquals(9L, settings.getValueLong("LastSync", 9L));
        assertTrue(settings.getValueBoolean("Flag", true));
        assertEquals("", settings.getValueString("Label"));
        assertFalse(settings.hasSetting("Columns"));
        assertFalse(ConfigSettings.KnownSettings.getKeepAliveHttps());

        settings.setValueInt("Columns", 3);
        settings.setValueLong("LastSync", 1234567890123L);
        settings.setValueBoolean("Flag", false);
        settings.setValueString("Label", "North");
        ConfigSettings.KnownSettings.setKeepAliveHttps(true);
        // One event per setter call, and the KnownSettings setter reports its own setting name,
        // KeepAliveHttps.
        assertEquals(List.of("Columns", "LastSync", "Flag", "Label", "KeepAliveHttps"), changed);

        // createInstance rebuilds the settings from stored values, so every value set above must
        // read back.
        ConfigSettings.createInstance();
        settings = ConfigSettings.getInstance();
        assertEquals(3, settings.getValueInt("Columns", 7));
        assertEquals(1234567890123L, settings.getValueLong("LastSync", 9L));
        assertFalse(settings.getValueBoolean("Flag", true));
        assertEquals("North", settings.getValueString("Label"));
        assertTrue(ConfigSettings.KnownSettings.getKeepAliveHttps());

        // A setting may be given another type.
        settings.setValueString("Columns", "wide");
        assertEquals("wide", settings.getValueString("Columns"));
        // Label held a string; after an int is stored under it the int read returns 5.
        settings.setValueInt("Label", 5);
        assertEquals(5, settings.getValueInt("Label", 0));
        settings.removeSetting("Label");
        assertFalse(settings.hasSetting("Label"));
    }

    private static void signIn() throws InterruptedException {
        StandIn.signIn("alice", "Passw0rd!");
        assertTrue(StandIn.waitUntil(() -> NewAuthenticator.getInstance().getCurrentCredentials() != null, 15000));
    }

    @Test
    public void serverSettingsAreStoredAndMarkedProvisioned() throws Exception {
        StandInServer server = StandIn.start();
        try {
            signIn();
            ConfigSettings settings = ConfigSettings.getInstance();
            // A local value set before the sync, to be replaced by the server's "false".
            settings.setValueString("AutoUploadLogs", "true");

            settings.getSettingsFromServer();

            assertEquals("false", settings.getValueString("AutoUploadLogs"));
            assertEquals("true", settings.getValueString("SatelliteViewShownInLocationPicker"));
            assertEquals("30", settings.getValueString(RETENTION_SERVER_KEY));
            assertTrue(settings.isProvisionedByServer("AutoUploadLogs"));
            assertTrue(settings.isProvisionedByServer(RETENTION_SERVER_KEY));
            assertFalse(settings.isProvisionedByServer("Label"));

            // Provisioned keys are kept from local changes unless forced.
            settings.setValueString(RETENTION_SERVER_KEY, "5");
            ConfigSettings.KnownSettings.setAutoUploadLogs(true);
            assertEquals("30", settings.getValueString(RETENTION_SERVER_KEY));
            assertEquals("false", settings.getValueString("AutoUploadLogs"));
            // The three-argument setter with true forces the write past the provisioned mark.
            settings.setValueString(RETENTION_SERVER_KEY, "5", true);
            assertEquals("5", settings.getValueString(RETENTION_SERVER_KEY));

            // A typed read of a provisioned value must not stop the next sync from storing it.
            ConfigSettings.KnownSettings.isSatelliteViewShownInLocationPicker();
            ConfigSettings.KnownSettings.isAutoUploadLogs();
            // This second sync also brings the retention key back from the forced "5" to the
            // server's "30".
            settings.getSettingsFromServer();
            assertTrue(settings.isProvisionedByServer("SatelliteViewShownInLocationPicker"));
            assertTrue(settings.isProvisionedByServer("AutoUploadLogs"));
            assertEquals("30", settings.getValueString(RETENTION_SERVER_KEY));
        } finally {
            server.stop();
        }
    }

    /** A translator as IServerSettingsTranslator documents it: all its calls name server keys. */
    private static class Translator implements IServerSettingsTranslator {
        @Override
        public boolean isServerKeyAccepted(String key) {
            // Refusing CrashReportsEnabled keeps it out of the settings entirely.
            return !"CrashReportsEnabled".equals(key);
        }

        @Override
        public String getLocalKeyFromServerKey(String key) {
            // Only the retention key is renamed; every other key maps to null, and AutoUploadLogs
            // is still expected to be stored as "false".
            return RETENTION_SERVER_KEY.equals(key) ? "TaskResourceRetentionHours" : null;
        }

        @Override
        public String getLocalValueFromServerValue(String serverKey, String value) {
            // The server value is multiplied by 24, so "30" becomes "720".
            return RETENTION_SERVER_KEY.equals(serverKey) ? Integer.toString(Integer.parseInt(value) * 24) : null;
        }

        @Override
        public boolean handleValueLocally(String key, String value, ConfigSettings settings) {
            if (!"SatelliteViewShownInLocationPicker".equals(key)) {
                return false;
            }
            // Stored forced, since SatelliteView may be marked provisioned; returning true means
            // the server key itself is not stored.
            settings.setValueBoolean("SatelliteView", Boolean.parseBoolean(value), true);
            return true;
        }

        @Override
        public void removeDeletedKeys(List<String> presentServerKeys, ConfigSettings settings) {
            // Removes the local key when the server no longer sends the retention key.
            if (!presentServerKeys.contains(RETENTION_SERVER_KEY)) {
                settings.removeSetting("TaskResourceRetentionHours");
            }
        }
    }

    @Test
    public void translatorMapsServerSettings() throws Exception {
        StandInServer server = StandIn.start();
        try {
            signIn();
            ConfigSettings settings = ConfigSettings.getInstance();
            settings.setServerSettingsTranslator(new Translator());

            settings.getSettingsFromServer();

            // The mapped key holds the converted value and is itself marked provisioned, while the
            // server key name is never stored.
            assertEquals("720", settings.getValueString("TaskResourceRetentionHours"));
            assertTrue(settings.isProvisionedByServer("TaskResourceRetentionHours"));
            assertFalse(settings.hasSetting(RETENTION_SERVER_KEY));
            assertFalse(settings.hasSetting("CrashReportsEnabled"));
            assertTrue(settings.getValueBoolean("SatelliteView", false));
            assertFalse(settings.hasSetting("SatelliteViewShownInLocationPicker"));
            assertEquals("false", settings.getValueString("AutoUploadLogs"));
        } finally {
            server.stop();
        }
    }
}
