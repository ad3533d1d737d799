/*
 * Static string helpers for emptiness, joining and ordering that accept null. The index-based cuts
 * around a delimiter need a non-null value and fall back to the whole string.
 */
package com.renvaro.common;

/**
 * String helpers. The substring methods return the whole string when the delimiter is missing.
 */
public final class StringUtility {
    private StringUtility() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Joins the parts' string forms; null parts add nothing.
     */
    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            if (part != null) {
                // For example, concat("a", null, 1) gives "a1".
                builder.append(part);
            }
        }
        return builder.toString();
    }

    /**
     * Compares two strings, optionally ignoring case; null sorts before any string.
     */
    public static int compare(String first, String second, boolean ignoreCase) {
        // Two nulls compare as 0, so nulls sort together at the front.
        if (first == null) {
            return second == null ? 0 : -1;
        }
        if (second == null) {
            return 1;
        }
        return ignoreCase ? first.compareToIgnoreCase(second) : first.compareTo(second);
    }

    public static String substringBefore(String value, char delimiter) {
        int index = value.indexOf(delimiter);
        // For "a.b.c" and '.' the result is "a"; substringBeforeLast gives "a.b" and
        // substringAfterLast with "." gives "c".
        return index < 0 ? value : value.substring(0, index);
    }

    public static String substringBeforeLast(String value, char delimiter) {
        int index = value.lastIndexOf(delimiter);
        return index < 0 ? value : value.substring(0, index);
    }

    public static String substringBeforeLast(String value, String delimiter) {
        // An empty delimiter is found at the end of the string, so this returns the whole string.
        int index = value.lastIndexOf(delimiter);
        return index < 0 ? value : value.substring(0, index);
    }

    public static String substringAfterLast(String value, String delimiter) {
        int index = value.lastIndexOf(delimiter);
        // Adding delimiter.length() skips the whole delimiter, not just its first character; an
        // empty delimiter yields "".
        return index < 0 ? value : value.substring(index + delimiter.length());
    }
}
