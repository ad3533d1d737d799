// Stand-in for AppAuth's AdditionalParamsProcessor: only the member the app calls.
package net.openid.appauth;

import static net.openid.appauth.Preconditions.checkNotNull;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class AdditionalParamsProcessor {
    private AdditionalParamsProcessor() {}

    /**
     * Checks extra request parameters: no null names or values, and none that the request sets
     * itself (builtIn). Returns them read-only (an empty map for null).
     */
    public static Map<String, String> checkAdditionalParams(Map<String, String> params,
            Set<String> builtIn) {
        if (params == null) {
            return Collections.emptyMap();
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            checkNotNull(entry.getKey(), "additional parameter keys cannot be null");
            checkNotNull(entry.getValue(), "additional parameter values cannot be null");
            if (builtIn.contains(entry.getKey())) {
                throw new IllegalArgumentException("Parameter " + entry.getKey()
                        + " is directly supported by the request and cannot be an additional parameter");
            }
        }
        return Collections.unmodifiableMap(params);
    }
}
