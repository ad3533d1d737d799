/*
 * Static conversion between byte arrays and Base64 text, using Android's Base64 class.
 */
package com.renvaro.common;

import android.util.Base64;

/**
 * Converts bytes to Base64 text and back; null converts to null.
 */
public final class ByteArrayStringConverter {
    private ByteArrayStringConverter() {
    }

    public static String toString(byte[] value) {
        // NO_WRAP keeps the output on one line, with no line breaks added.
        return value == null ? null : Base64.encodeToString(value, Base64.NO_WRAP);
    }

    /**
     * Null or empty text gives null; text that is not Base64 throws IllegalArgumentException.
     */
    public static byte[] toByteArray(String value) {
        // DEFAULT decoding also accepts line breaks in the input.
        return value == null || value.isEmpty() ? null : Base64.decode(value, Base64.DEFAULT);
    }
}
