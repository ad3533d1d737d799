/*
 * Maps absent values to the all-zero UUID. A null UUID converts to the zero string, and a JSON
 * property that is null, missing or empty yields Empty.
 */
package com.renvaro.common;

import java.util.UUID;

import org.json.JSONObject;

public final class UUIDUtility {
    public static final UUID Empty = UUID.fromString("00000000-0000-0000-0000-000000000000");

    public static String convertToString(UUID guid) {
        if (guid != null) {
            String s = guid.toString();
            if (s.equals("0000-0000")) {
                return "00000000-0000-0000-0000-000000000000";
            } else {
                return s;
            }
        } else {
            return "00000000-0000-0000-0000-000000000000";
        }
    }

    public static UUID fromJson(JSONObject json, String property) {
        // JSONObject.isNull is true for both a missing key and an explicit JSON null, so either
        // case gives null here.
        final String pseudoGuid = (json.isNull(property)) ? null : (json.optString(property, ""));

        if (StringUtility.isNullOrEmpty(pseudoGuid)) {
            return Empty;
        } else {
            // Any other non-empty text must be a well-formed UUID, otherwise UUID.fromString
            // throws IllegalArgumentException.
            return UUID.fromString(pseudoGuid);
        }
    }
}
