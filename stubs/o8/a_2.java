// Stand-in for the JSON library's array type (obfuscated name o8.a_2; readable name json.JsonArray,
// which extends this class): only the members the app calls. Jackson reads and writes it as a JSON array.
package o8;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    /** The elements; nested values are b_2/a_2, JSON null is b_2.NULL. */
    public final List<Object> a;

    public a_2() {
        a = new ArrayList<>();
    }

    /** Built by Jackson from a parsed JSON array; nested objects and arrays are wrapped. */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public a_2(List<Object> values) {
        a = b_2.wrapAll(values);
    }

    /** A second view on the given element list (shared, not copied). */
    protected a_2(a_2 shared) {
        a = shared.a;
    }

    @JsonValue
    public List<Object> jsonValue() {
        return a;
    }

    /** The object at the index, or null when the element is null or not an object. */
    public b_2 h(int index) {
        Object value = a.get(index);
        if (value instanceof JsonObject) {
            return (JsonObject) value;
        }
        return value instanceof b_2 ? new JsonObject((b_2) value) : null;
    }

    /** Appends the value; null is stored as JSON null. */
    public a_2 i(Object value) {
        a.add(value == null ? b_2.NULL : value);
        return this;
    }

    /** Compact JSON text. */
    @Override
    public String toString() {
        return b_2.toJsonText(this);
    }
}
