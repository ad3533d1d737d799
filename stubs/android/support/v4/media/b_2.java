// Stand-in for the obfuscator-merged helper class android.support.v4.media.b_2: only the member the
// app calls (AppAuth's copy of extra request parameters).
package android.support.v4.media;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class b_2 {
    private b_2() {}

    /** A read-only copy of the map (an empty map for null). */
    public static <K, V> Map<K, V> o(Map<K, V> map) {
        return map == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(map));
    }
}
