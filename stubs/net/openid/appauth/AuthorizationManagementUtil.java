// Stand-in for AppAuth's AuthorizationManagementUtil: only the member the app calls.
package net.openid.appauth;

import android.util.Base64;

import java.security.SecureRandom;

public final class AuthorizationManagementUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthorizationManagementUtil() {}

    /** A random state or nonce: 16 random bytes, URL-safe Base64 without padding. */
    public static String generateRandomState() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }
}
