// Stand-in for AppAuth's AsciiStringListUtil: only the member the app calls.
package net.openid.appauth;

import android.text.TextUtils;

public final class AsciiStringListUtil {
    private AsciiStringListUtil() {}

    /** Joins the strings with single spaces; null for a null or empty list. */
    public static String iterableToString(Iterable<String> strings) {
        if (strings == null) {
            return null;
        }
        String joined = TextUtils.join(" ", strings);
        return joined.isEmpty() ? null : joined;
    }
}
