// Stand-in for AppAuth's TokenRequest: only the members the app calls, plus the form body the
// stand-in authorization service posts.
package net.openid.appauth;

import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class TokenRequest {
    /** Parameters the request sets itself, so they may not be additional parameters. */
    public static final Set<String> BUILT_IN_PARAMS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "client_id", "code", "code_verifier", "grant_type", "redirect_uri", "refresh_token", "scope")));

    public final AuthorizationServiceConfiguration configuration;
    public final String clientId;
    /** Kept for checking the ID token; not sent. */
    public final String nonce;
    public final String grantType;
    public final Uri redirectUri;
    public final String scope;
    public final String authorizationCode;
    public final String refreshToken;
    public final String codeVerifier;
    public final Map<String, String> additionalParameters;

    public TokenRequest(AuthorizationServiceConfiguration configuration, String clientId, String nonce, String grantType, Uri redirectUri,
            String scope, String authorizationCode, String refreshToken, String codeVerifier,
            Map<String, String> additionalParameters) {
        this.configuration = configuration;
        this.clientId = clientId;
        this.nonce = nonce;
        this.grantType = grantType;
        this.redirectUri = redirectUri;
        this.scope = scope;
        this.authorizationCode = authorizationCode;
        this.refreshToken = refreshToken;
        this.codeVerifier = codeVerifier;
        this.additionalParameters = additionalParameters;
    }

    /** The form parameters of the token endpoint POST (null values left out). */
    public Map<String, String> getRequestParameters() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("grant_type", grantType);
        params.put("client_id", clientId);
        params.put("redirect_uri", redirectUri == null ? null : redirectUri.toString());
        params.put("code", authorizationCode);
        params.put("refresh_token", refreshToken);
        params.put("code_verifier", codeVerifier);
        params.put("scope", scope);
        // Nothing here keeps additional parameters away from BUILT_IN_PARAMS, so putAll can
        // overwrite a built-in value such as grant_type; AppAuth's builder rejects such keys.
        if (additionalParameters != null) {
            params.putAll(additionalParameters);
        }
        params.values().removeIf(value -> value == null);
        return params;
    }
}
