/*
 * Holds the user's name/value properties in memory, filled from or written back to a JSON array,
 * with lookups returning raw text or a three-state boolean. Every member is synchronized on the
 * instance, so a reload, a single set and a read never interleave.
 */
package com.renvaro.business;

import com.renvaro.services.identity.NameValuePair;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user's properties from the Identity service (name/value text pairs such as
 * "GPSEnabled" = "true"). Stored as a JSON array of {"name", "value"} objects.
 */
public class UserPropertyCollection {

    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_VALUE = "value";

    /**
     * Insertion-ordered, so saveToJSON writes properties in the order they were loaded or first
     * set; setting an existing name again replaces its value but keeps its place.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();

    /**
     * Replaces the held properties with those of the array.
     */
    public synchronized void loadFromJSON(JSONArray jsonProperties) throws JSONException {
        // Cleared before the null check, so loading a null array leaves the collection empty
        // rather than unchanged.
        properties.clear();
        if (jsonProperties == null) {
            return;
        }
        for (int i = 0; i < jsonProperties.length(); i++) {
            JSONObject property = jsonProperties.optJSONObject(i);
            // getString throws JSONException when an entry lacks the name or value key; entries
            // read before it stay loaded, those after it do not, and a name that appears twice
            // keeps the later value.
            String name = property.getString(JSON_KEY_NAME);
            if (name != null) {
                properties.put(name, property.getString(JSON_KEY_VALUE));
            }
        }
    }

    public synchronized JSONArray saveToJSON() {
        JSONArray jsonProperties = new JSONArray();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            JSONObject property = new JSONObject();
            try {
                property.put(JSON_KEY_NAME, entry.getKey());
                property.put(JSON_KEY_VALUE, entry.getValue());
            } catch (Exception e) {
                // Any failure while writing a pair is rethrown unchecked, naming the property.
                throw new IllegalStateException("Unable to write user property " + entry.getKey(), e);
            }
            jsonProperties.put(property);
        }
        return jsonProperties;
    }

    /**
     * Sets (or adds) the property named by the pair.
     */
    public synchronized void setPropertyValue(NameValuePair property) {
        // A null pair or a pair with no name changes nothing; a null value is stored, after which
        // getUserProperty answers null just as for a missing name.
        if (property != null && property.getName() != null) {
            properties.put(property.getName(), property.getValue());
        }
    }

    /**
     * Gets the property's text, or null when the user has no such property.
     */
    public synchronized String getUserProperty(String name) {
        return properties.get(name);
    }

    /**
     * Gets the property as a boolean; it has no value when the property is missing or empty.
     */
    public synchronized NullableBoolean getBooleanUserProperty(String name) {
        String value = properties.get(name);
        if (value == null || value.trim().isEmpty()) {
            return new NullableBoolean(null);
        }
        // Boolean.valueOf ignores case, so " TRUE " reads as true, while any other non-blank text
        // such as "yes" or "1" gives a present false.
        return new NullableBoolean(Boolean.valueOf(value.trim()));
    }

    public synchronized int size() {
        return properties.size();
    }

    /**
     * A boolean that may be absent.
     */
    public static final class NullableBoolean {
        private final Boolean value;

        public NullableBoolean(Boolean value) {
            this.value = value;
        }

        public boolean hasValue() {
            return value != null;
        }

        public Boolean getValue() {
            return value;
        }
    }
}
