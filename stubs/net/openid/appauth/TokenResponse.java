// Stand-in for AppAuth's TokenResponse: the tokens the token endpoint issued, read from its JSON
// answer.
package net.openid.appauth;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenResponse {
    public final TokenRequest request;
    public final String tokenType;
    public final String accessToken;
    /** Milliseconds since the epoch; null when the service gives no expires_in. */
    public final Long accessTokenExpirationTime;
    public final String idToken;
    /** Null when the service did not issue a (new) refresh token. */
    public final String refreshToken;
    public final String scope;

    public TokenResponse(TokenRequest request, String tokenType, String accessToken, Long accessTokenExpirationTime,
            String idToken, String refreshToken, String scope) {
        this.request = request;
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.accessTokenExpirationTime = accessTokenExpirationTime;
        this.idToken = idToken;
        this.refreshToken = refreshToken;
        this.scope = scope;
    }

    /** Reads the token endpoint's JSON answer to request. */
    static TokenResponse fromJson(TokenRequest request, JSONObject json) throws JSONException {
        Long expiresAt = json.has("expires_in")
                ? System.currentTimeMillis() + json.getLong("expires_in") * 1000L : null;
        return new TokenResponse(request, json.optString("token_type", null), json.getString("access_token"),
                expiresAt, json.optString("id_token", null), json.optString("refresh_token", null),
                json.optString("scope", null));
    }
}
