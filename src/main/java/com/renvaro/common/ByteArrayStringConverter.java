package com.renvaro.common;

import java.util.Base64;

/**
 * Converts bytes to Base64 text and back; null converts to null.
 */
public final class ByteArrayStringConverter {
    private ByteArrayStringConverter() {
    }

    public static String toString(byte[] value) {
        return value == null ? null : Base64.getEncoder().encodeToString(value);
    }

    /**
     * Null or empty text gives null; text that is not Base64 throws IllegalArgumentException.
     */
    public static byte[] toByteArray(String value) {
        return value == null || value.isEmpty() ? null : Base64.getDecoder().decode(value.trim());
    }
}
