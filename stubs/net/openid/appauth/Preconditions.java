// Stand-in for AppAuth's Preconditions: only the argument checks the app calls.
package net.openid.appauth;

public final class Preconditions {
    private Preconditions() {}

    /** Checks that value is neither null nor empty. */
    public static String checkNotEmpty(String value, Object message) {
        checkNotNull(value, message);
        if (value.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return value;
    }

    /** Checks that value is null or not empty. */
    public static String checkNullOrNotEmpty(String value, Object message) {
        if (value != null && value.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return value;
    }

    /** Checks that value is not null. */
    public static <T> T checkNotNull(T value, Object message) {
        if (value == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return value;
    }
}
