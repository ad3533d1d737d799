// Stand-in for AppAuth's EndSessionRequest: only the members the app calls.
package net.openid.appauth;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EndSessionRequest {
    public final AuthorizationServiceConfiguration configuration;
    public final String state;
    public final Uri postLogoutRedirectUri;
    /** All query parameters of the end-session URI, in order. */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public EndSessionRequest(AuthorizationServiceConfiguration configuration, String idTokenHint, Uri postLogoutRedirectUri, String state,
            String uiLocales, Map<String, String> additionalParameters) {
        this.configuration = configuration;
        this.state = state;
        this.postLogoutRedirectUri = postLogoutRedirectUri;
        parameters.put("id_token_hint", idTokenHint);
        parameters.put("post_logout_redirect_uri",
                postLogoutRedirectUri == null ? null : postLogoutRedirectUri.toString());
        parameters.put("state", state);
        parameters.put("ui_locales", uiLocales);
        if (additionalParameters != null) {
            parameters.putAll(additionalParameters);
        }
        parameters.values().removeIf(value -> value == null);
    }

    /** The end-session endpoint URI with this request's query parameters; null without one. */
    public Uri toUri() {
        if (configuration.endSessionEndpoint == null) {
            return null;
        }
        Uri.Builder builder = configuration.endSessionEndpoint.buildUpon();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }
}
