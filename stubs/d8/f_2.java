// Stand-in for AppAuth's AuthorizationRequest (obfuscated name d8.f_2): only the members the app
// calls, plus the JSON form that travels inside the authorization response.
package d8;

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

public final class f_2 {
    /** Parameters the request sets itself, so they may not be additional parameters. */
    public static final Set<String> s = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "client_id", "code_challenge", "code_challenge_method", "display", "login_hint", "prompt",
            "ui_locales", "redirect_uri", "response_mode", "response_type", "scope", "state",
            "claims", "claims_locales")));

    public final l_2 a;
    public final String b;
    public final Uri h;
    public final String k;
    public final String l;
    public final String state;
    /** All query parameters of the authorization URI, in order. */
    private final Map<String, String> parameters;

    /**
     * configuration, clientId, responseType, redirectUri, display, loginHint, prompt, uiLocales,
     * scope, state, nonce, codeVerifier, codeVerifierChallenge, codeVerifierChallengeMethod,
     * responseMode, claims, claimsLocales, additionalParameters.
     */
    public f_2(l_2 configuration, String clientId, String responseType, Uri redirectUri,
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
        this.a = configuration;
        this.b = clientId;
        this.h = redirectUri;
        this.k = nonce;
        this.l = codeVerifier;
        this.state = state;
        this.parameters = params;
    }

    private f_2(l_2 configuration, String codeVerifier, Map<String, String> parameters) {
        this.a = configuration;
        this.b = parameters.get("client_id");
        this.h = Uri.parse(parameters.get("redirect_uri"));
        this.k = parameters.get("nonce");
        this.l = codeVerifier;
        this.state = parameters.get("state");
        this.parameters = parameters;
    }

    /** The authorization endpoint URI with this request's query parameters. */
    public Uri b() {
        Uri.Builder builder = a.authorizationEndpoint.buildUpon();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("configuration", a.toJson());
        json.putOpt("codeVerifier", l);
        json.put("parameters", new JSONObject(parameters));
        return json;
    }

    static f_2 fromJson(JSONObject json) throws JSONException {
        JSONObject params = json.getJSONObject("parameters");
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            parameters.put(key, params.getString(key));
        }
        return new f_2(l_2.fromJson(json.getJSONObject("configuration")),
                json.optString("codeVerifier", null), parameters);
    }
}
