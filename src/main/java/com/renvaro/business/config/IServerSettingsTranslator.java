package com.renvaro.business.config;

import java.util.List;

/**
 * Interface for translating between the key/value pairs sent from the discovery server
 * and the key/value pairs we use locally.
 */
public interface IServerSettingsTranslator {
    /**
     * Remove any keys we want to delete from the list
     *
     * @param keysToRemove the list to remove from
     * @param settings     the settings object
     */
    void removeDeletedKeys(List<String> keysToRemove, ConfigSettings settings);

    /**
     * Manage writing to the config settings with values sent from the server.
     *
     * @param key            the key from the server
     * @param value          the value from the server
     * @param configSettings the current config settings
     * @return true if the value was handled locally
     */
    boolean handleValueLocally(String key, String value, ConfigSettings configSettings);

    /**
     * Is the serverKey passed in one that is accepted for local use
     *
     * @param key the server key
     * @return true if the key is able to be used
     */
    boolean isServerKeyAccepted(String key);

    /**
     * Translate from server key names to the ones we use for the config settings.
     *
     * @param key the key value passed in from the server
     * @return the key name to use for local settings
     */
    String getLocalKeyFromServerKey(String key);

    /**
     * Possibly translate from the value passed from the server
     *
     * @param serverKey        key value passed from the server
     * @param valueFromRestore value for the key passed from the server
     * @return the value to use for this key
     */
    String getLocalValueFromServerValue(String serverKey, String valueFromRestore);
}
