/*
 * Static precondition checks that turn a null value, or for strings a null or empty value, into an
 * IllegalArgumentException whose message names the argument.
 */
package com.renvaro.common;

/**
 * Argument checks that throw IllegalArgumentException naming the argument.
 */
public final class Guard {
    private Guard() {
    }

    public static void argumentNotNull(Object value, String argumentName) {
        if (value == null) {
            throw new IllegalArgumentException("Argument '" + argumentName + "' must not be null");
        }
    }

    public static void argumentNotNullOrEmpty(String value, String argumentName) {
        // Only length zero counts as empty, so a string of spaces passes.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Argument '" + argumentName + "' must not be null or empty");
        }
    }
}
