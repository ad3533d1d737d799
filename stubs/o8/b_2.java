// Stand-in for the JSON library's object type (obfuscated name o8.b_2; readable name json.JsonObject,
// which extends this class): only the members the app calls. Jackson reads and writes it as a JSON object.
package o8;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.ObjectMapper;

import json.JsonArray;
import json.JsonObject;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class b_2 {
    /** JSON null: stored for null values, written as null. */
    public static final Object NULL = new JsonNull();

    private static final ObjectMapper TEXT_MAPPER = new ObjectMapper();

    /** The members in insertion order; nested values are b_2/a_2, JSON null is NULL. */
    public final Map<String, Object> a;

    public b_2() {
        a = new LinkedHashMap<>();
    }

    /** Built by Jackson from a parsed JSON object; nested objects and arrays are wrapped. */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public b_2(Map<String, Object> values) {
        a = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            a.put(entry.getKey(), wrap(entry.getValue()));
        }
    }

    /** A second view on the other object's members (shared, not copied). */
    protected b_2(b_2 shared) {
        a = shared.a;
    }

    @JsonValue
    public Map<String, Object> jsonValue() {
        return a;
    }

    /** Converts parsed Jackson values (Map, List, null) into this library's values. */
    @SuppressWarnings("unchecked")
    static Object wrap(Object value) {
        if (value == null) {
            return NULL;
        }
        if (value instanceof Map) {
            return new JsonObject((Map<String, Object>) value);
        }
        if (value instanceof List) {
            return new JsonArray((List<Object>) value);
        }
        return value;
    }

    // ---- readers (only getInt throws a checked exception) ----

    /** isNull: true for a missing key or JSON null. */
    public boolean j(String key) {
        Object value = a.get(key);
        return value == null || value == NULL;
    }

    /** optString: the value as text, or the default for a missing key or JSON null. */
    public String p(String key, String defaultValue) {
        Object value = a.get(key);
        return value == null || value == NULL ? defaultValue : value.toString();
    }

    /** getString: the value as text; a missing key or JSON null is an error. */
    public String h(String key) {
        Object value = require(key);
        if (value == NULL) {
            throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is not a string.");
        }
        return value.toString();
    }

    /** getInt: a missing key or a value that is no number is a JSONException. */
    public int m(String key) throws JSONException {
        Object value = a.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException ignored) {
                // reported below
            }
        }
        throw new JSONException("JSONObject[\"" + key + "\"] " + (value == null ? "not found." : "is not an int."));
    }

    /** getBoolean: a boolean, or the text "true"/"false" in any case. */
    public boolean l(String key) {
        Object value = require(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            if (((String) value).equalsIgnoreCase("true")) {
                return true;
            }
            if (((String) value).equalsIgnoreCase("false")) {
                return false;
            }
        }
        throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is not a Boolean.");
    }

    /** getJsonArray: the nested array, or null when missing, null or not an array. */
    public a_2 e(String key) {
        Object value = a.get(key);
        return value instanceof a_2 ? (a_2) value : null;
    }

    /** optJsonArray: as e. */
    public a_2 n(String key) {
        return e(key);
    }

    // ---- writers ----

    /** put: the value first, then the key. Null is stored as JSON null. */
    public b_2 r(Object value, String key) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        Object stored = value == null ? NULL : value;
        checkValidValue(stored);
        a.put(key, stored);
        return this;
    }

    /** put of an int: the value first, then the key. */
    public b_2 q(int value, String key) throws JSONException {
        return r(value, key);
    }

    /** putBoolean: the key first, then the value. */
    public b_2 u(String key, boolean value) throws JSONException {
        return r(value, key);
    }

    /** Refuses numbers JSON cannot hold (NaN, infinities). */
    public static void checkValidValue(Object value) throws JSONException {
        if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
            throw new JSONException("JSON does not allow non-finite numbers.");
        }
        if (value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite())) {
            throw new JSONException("JSON does not allow non-finite numbers.");
        }
    }

    private Object require(String key) {
        Object value = a.get(key);
        if (value == null) {
            throw new IllegalArgumentException("JSONObject[\"" + key + "\"] not found.");
        }
        return value;
    }

    /** Compact JSON text. */
    @Override
    public String toString() {
        return toJsonText(this);
    }

    static String toJsonText(Object value) {
        try {
            return TEXT_MAPPER.writeValueAsString(value);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JSON null marker. */
    private static final class JsonNull {
        @JsonValue
        Object jsonValue() {
            return null;
        }

        @Override
        public boolean equals(Object other) {
            return other == null || other == this;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    }

    static List<Object> wrapAll(List<Object> values) {
        List<Object> result = new ArrayList<>(values.size());
        for (Object value : values) {
            result.add(wrap(value));
        }
        return result;
    }
}
