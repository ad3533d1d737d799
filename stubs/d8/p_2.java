// Stand-in for AppAuth's CodeVerifierUtil (obfuscated name d8.p_2): only the member the app calls.
package d8;

import java.util.regex.Pattern;

public final class p_2 {
    /** PKCE (RFC 7636): 43 to 128 characters of A-Z a-z 0-9 - . _ ~ */
    private static final Pattern VERIFIER = Pattern.compile("^[0-9a-zA-Z\\-._~]{43,128}$");

    private p_2() {}

    /** Checks that codeVerifier is a valid PKCE code verifier. */
    public static void a(String codeVerifier) {
        if (codeVerifier == null || !VERIFIER.matcher(codeVerifier).matches()) {
            throw new IllegalArgumentException(
                    "codeVerifier must be 43 to 128 characters of [A-Za-z0-9-._~]");
        }
    }
}
