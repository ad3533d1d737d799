/*
 * Static equality check for cases where either side may be null. Values of any type go to equals,
 * except two URLs, which are compared by their external form.
 */
package com.renvaro.common;

import java.net.URL;

/**
 * Equality that accepts nulls: two nulls are equal, a null never equals a value.
 */
public final class NullSafeComparison {
    private NullSafeComparison() {
    }

    /**
     * URLs are compared by their text, so no host name is looked up.
     */
    public static boolean isEqual(Object first, Object second) {
        if (first == null || second == null) {
            // At least one side is null here, so this is true only when both are null.
            return first == second;
        }
        if (first instanceof URL && second instanceof URL) {
            return ((URL) first).toExternalForm().equals(((URL) second).toExternalForm());
        }
        return first.equals(second);
    }
}
