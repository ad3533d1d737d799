// Stand-in for AppAuth's AuthorizationRequest: only the members the app calls, plus the JSON form
// that travels inside the authorization response.
package net.openid.appauth;

import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizationRequest {
    /** Parameters the request sets itself, so they may not be additional parameters. */
    public static final Set<String> BUILT_IN_PARAMS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "client_id", "code_challenge", "code_challenge_method", "display", "login_hint", "prompt",
            "ui_locales", "redirect_uri", "response_mode", "response_type", "scope", "state",
            "claims", "claims_locales")));

    public final AuthorizationServiceConfiguration configuration;
    public final String clientId;
    public final Uri redirectUri;
    public final String nonce;
    public final String codeVerifier;
    public final String state;
    /** All query parameters of the authorization URI, in order. */
    private final Map<String, String> parameters;

    /**
     * configuration, clientId, responseType, redirectUri, display, loginHint, prompt, uiLocales,
     * scope, state, nonce, codeVerifier, codeVerifierChallenge, codeVerifierChallengeMethod,
     * responseMode, claims, claimsLocales, additionalParameters.
     */
    public AuthorizationRequest(AuthorizationServiceConfiguration configuration, String clientId, String responseType, Uri redirectUri,
            String display, String loginHint, String prompt, String uiLocales, String scope,
            String state, String nonce, String codeVerifier, String codeVerifierChallenge,
            String codeVerifierChallengeMethod, String responseMode, JSONObject claims,
            String claimsLocales, Map<String, String> additionalParameters) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("response_type", responseType);
        params.put("client_id", clientId);
        params.put("redirect_uri", redirectUri.toString());
        params.put("display", display);
        params.put("login_hint", loginHint);
        params.put("prompt", prompt);
        params.put("ui_locales", uiLocales);
        params.put("scope", scope);
        params.put("state", state);
        params.put("nonce", nonce);
        params.put("code_challenge", codeVerifierChallenge);
        params.put("code_challenge_method", codeVerifierChallengeMethod);
        params.put("response_mode", responseMode);
        params.put("claims", claims == null ? null : claims.toString());
        params.put("claims_locales", claimsLocales);
        if (additionalParameters != null) {
            params.putAll(additionalParameters);
        }
        params.values().removeIf(value -> value == null);
        this.configuration = configuration;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.nonce = nonce;
        this.codeVerifier = codeVerifier;
        this.state = state;
        this.parameters = params;
    }

    private AuthorizationRequest(AuthorizationServiceConfiguration configuration, String codeVerifier,
            Map<String, String> parameters) {
        this.configuration = configuration;
        this.clientId = parameters.get("client_id");
        this.redirectUri = Uri.parse(parameters.get("redirect_uri"));
        this.nonce = parameters.get("nonce");
        this.codeVerifier = codeVerifier;
        this.state = parameters.get("state");
        this.parameters = parameters;
    }

    /** The authorization endpoint URI with this request's query parameters. */
    public Uri toUri() {
        Uri.Builder builder = configuration.authorizationEndpoint.buildUpon();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * Package-private here, unlike AppAuth's public jsonSerialize; it keeps only the
     * configuration, the code verifier and the query parameters, and fromJson rebuilds clientId,
     * redirectUri, nonce and state from those parameters.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("configuration", configuration.toJson());
        json.putOpt("codeVerifier", codeVerifier);
        json.put("parameters", new JSONObject(parameters));
        return json;
    }

    static AuthorizationRequest fromJson(JSONObject json) throws JSONException {
        JSONObject params = json.getJSONObject("parameters");
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            parameters.put(key, params.getString(key));
        }
        return new AuthorizationRequest(AuthorizationServiceConfiguration.fromJson(json.getJSONObject("configuration")),
                json.optString("codeVerifier", null), parameters);
    }
}
