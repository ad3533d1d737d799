// Stand-in for AppAuth's argument checks and small helpers, merged by the obfuscator into one
// class (obfuscated name b5.t0_2): only the members the app calls.
package b5;

import android.text.TextUtils;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class t0_2 {
    private static final SecureRandom RANDOM = new SecureRandom();

    private t0_2() {}

    /** Checks that value is neither null nor empty (message first, unlike AppAuth). */
    public static String f(String message, String value) {
        g(value, message);
        if (value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /** Checks that value is null or not empty. */
    public static String h(String message, String value) {
        if (value != null && value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /** Checks that value is not null. */
    public static <T> T g(T value, Object message) {
        if (value == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return value;
    }

    /** A random state or nonce: 16 random bytes, URL-safe Base64 without padding. */
    public static String s() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    /** Joins the strings with single spaces; null for a null or empty list. */
    public static String F(Iterable<String> strings) {
        if (strings == null) {
            return null;
        }
        String joined = TextUtils.join(" ", strings);
        return joined.isEmpty() ? null : joined;
    }

    /**
     * Checks extra request parameters: no null names or values, and none that the request sets
     * itself (builtIn). Returns them read-only (an empty map for null).
     */
    public static Map<String, String> c(Map<String, String> params, Set<String> builtIn) {
        if (params == null) {
            return Collections.emptyMap();
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            g(entry.getKey(), "additional parameter keys cannot be null");
            g(entry.getValue(), "additional parameter values cannot be null");
            if (builtIn.contains(entry.getKey())) {
                throw new IllegalArgumentException("Parameter " + entry.getKey()
                        + " is directly supported by the request and cannot be an additional parameter");
            }
        }
        return Collections.unmodifiableMap(params);
    }
}
