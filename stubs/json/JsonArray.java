// Stand-in for the JSON library's array type under its readable name (the same class as the
// obfuscated o8.a_2, which it extends): only the members the app calls.
package json;

import com.fasterxml.jackson.annotation.JsonCreator;

import o8.a_2;
import o8.b_2;

import java.util.List;

public class JsonArray extends a_2 {
    /** The elements (the same list as a_2.a). */
    public final List<Object> items;

    public JsonArray() {
        super();
        items = a;
    }

    /** Built by Jackson from a parsed JSON array; nested objects and arrays are wrapped. */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public JsonArray(List<Object> values) {
        super(values);
        items = a;
    }

    /** The same array under this name: elements are shared, not copied. */
    public JsonArray(a_2 other) {
        super(other);
        items = a;
    }

    /** The object at the index, or null when the element is JSON null or not an object. */
    public JsonObject getJsonObject(int index) {
        b_2 value = h(index);
        return value == null || value instanceof JsonObject ? (JsonObject) value : new JsonObject(value);
    }

    /** As getJsonObject(int). */
    public JsonObject getObject(int index) {
        return getJsonObject(index);
    }

    /** Appends the value; null is stored as JSON null. */
    public JsonArray add(Object value) {
        i(value);
        return this;
    }
}
