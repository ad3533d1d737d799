// Stand-in for AppAuth's CodeVerifierUtil: only the member the app calls.
package net.openid.appauth;

import java.util.regex.Pattern;

public final class CodeVerifierUtil {
    /** PKCE (RFC 7636): 43 to 128 characters of A-Z a-z 0-9 - . _ ~ */
    private static final Pattern VERIFIER = Pattern.compile("^[0-9a-zA-Z\\-._~]{43,128}$");

    private CodeVerifierUtil() {}

    /** Checks that codeVerifier is a valid PKCE code verifier. */
    public static void checkCodeVerifier(String codeVerifier) {
        if (codeVerifier == null || !VERIFIER.matcher(codeVerifier).matches()) {
            throw new IllegalArgumentException(
                    "codeVerifier must be 43 to 128 characters of [A-Za-z0-9-._~]");
        }
    }
}
