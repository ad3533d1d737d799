// Stand-in for the JSON library's object type under its readable name (the same class as the
// obfuscated o8.b_2, which it extends): only the members the app calls.
package json;

import com.fasterxml.jackson.annotation.JsonCreator;

import o8.a_2;
import o8.b_2;

import org.json.JSONException;

import java.util.Map;

public class JsonObject extends b_2 {
    public JsonObject() {
        super();
    }

    /** Built by Jackson from a parsed JSON object; nested objects and arrays are wrapped. */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public JsonObject(Map<String, Object> values) {
        super(values);
    }

    /** The same object under this name: members are shared, not copied. */
    public JsonObject(b_2 other) {
        super(other);
    }

    public boolean isNull(String key) {
        return j(key);
    }

    public String optString(String key, String defaultValue) {
        return p(key, defaultValue);
    }

    public String getString(String key) {
        return h(key);
    }

    public int getInt(String key) throws JSONException {
        return m(key);
    }

    public boolean getBoolean(String key) {
        return l(key);
    }

    /** The nested object, or null when missing, JSON null or not an object. */
    public JsonObject getJsonObject(String key) {
        Object value = a.get(key);
        if (value instanceof JsonObject) {
            return (JsonObject) value;
        }
        return value instanceof b_2 ? new JsonObject((b_2) value) : null;
    }

    /** As getJsonObject(String). */
    public JsonObject getObject(String key) {
        return getJsonObject(key);
    }

    /** The nested array, or null when missing, JSON null or not an array. */
    public JsonArray getJsonArray(String key) {
        a_2 value = e(key);
        if (value == null || value instanceof JsonArray) {
            return (JsonArray) value;
        }
        return new JsonArray(value);
    }

    /** Stores the value (first) under the key (second); null is stored as JSON null. */
    public JsonObject put(Object value, String key) throws JSONException {
        r(value, key);
        return this;
    }

    public JsonObject putBoolean(String key, boolean value) throws JSONException {
        u(key, value);
        return this;
    }

    /** Refuses values JSON cannot hold (non-finite numbers). */
    public static void checkValid(Object value) throws JSONException {
        checkValidValue(value);
    }
}
