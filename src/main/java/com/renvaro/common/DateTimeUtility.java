/*
 * Static helpers for reading Joda-Time values out of JSON objects.
 */
package com.renvaro.common;


import org.joda.time.DateTime;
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
    public static DateTime fromJson(JSONObject json, String key, String pattern) {
        // isNull is true both for a missing key and for JSON null; otherwise the value is read as
        // text, falling back to an empty string.
        String text = json.isNull(key) ? null : json.optString(key, "");
        if (StringUtility.isNullOrEmpty(text)) {
            return null;
        }
        // parseMillis works in the formatter's default zone, and the resulting DateTime is in the
        // default zone too.
        return new DateTime(DateTimeFormat.forPattern(pattern).parseMillis(text));
    }
}
