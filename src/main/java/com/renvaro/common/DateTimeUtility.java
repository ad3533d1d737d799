package com.renvaro.common;

import i8.c_2;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

/**
 * Date-time helpers for JSON values.
 */
public final class DateTimeUtility {
    private DateTimeUtility() {
    }

    /**
     * Reads a date-time stored as text in the given Joda-Time pattern (in the default zone);
     * null when the key is missing, JSON null or empty. Text not in the pattern throws
     * IllegalArgumentException.
     */
    public static c_2 fromJson(JSONObject json, String key, String pattern) {
        String text = json.isNull(key) ? null : json.optString(key, "");
        if (StringUtility.isNullOrEmpty(text)) {
            return null;
        }
        return new c_2(DateTimeFormat.forPattern(pattern).parseMillis(text));
    }
}
