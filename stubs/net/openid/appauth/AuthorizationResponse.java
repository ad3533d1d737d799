// Stand-in for AppAuth's AuthorizationResponse: only the members the app calls, plus the JSON and
// Intent-extra forms the stand-in browser step sends back.
package net.openid.appauth;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizationResponse {
    /** Intent extra holding the JSON form. */
    public static final String EXTRA_RESPONSE = "net.openid.appauth.AuthorizationResponse";

    /** The request this answers. */
    public final AuthorizationRequest request;
    public final String state;
    /** The authorization code to exchange for tokens. */
    public final String authorizationCode;

    /**
     * Only state and code are kept, unlike AppAuth's response, which also carries the token type,
     * access token, ID token, scope and additional parameters from the redirect.
     */
    public AuthorizationResponse(AuthorizationRequest request, String state, String authorizationCode) {
        this.request = request;
        this.state = state;
        this.authorizationCode = authorizationCode;
    }

    /** Reads the JSON form written by jsonSerializeString(). */
    public static AuthorizationResponse jsonDeserialize(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new AuthorizationResponse(AuthorizationRequest.fromJson(object.getJSONObject("request")),
                object.optString("state", null), object.optString("code", null));
    }

    public String jsonSerializeString() {
        try {
            JSONObject object = new JSONObject();
            object.put("request", request.toJson());
            object.putOpt("state", state);
            object.putOpt("code", authorizationCode);
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An Intent whose extra carries this response, to fill in a result PendingIntent. */
    public Intent toIntent() {
        return new Intent().putExtra(EXTRA_RESPONSE, jsonSerializeString());
    }
}
