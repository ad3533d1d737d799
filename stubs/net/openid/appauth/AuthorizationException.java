// Stand-in for AppAuth's AuthorizationException: a failed sign-in step, with the JSON and
// Intent-extra forms that carry it back to the app.
package net.openid.appauth;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationException extends Exception {
    /** Intent extra holding toJsonString(). */
    public static final String EXTRA_EXCEPTION = "net.openid.appauth.AuthorizationException";

    /** Kinds of failure (type). */
    public static final int TYPE_GENERAL_ERROR = 0;
    public static final int TYPE_OAUTH_AUTHORIZATION_ERROR = 1;
    public static final int TYPE_OAUTH_TOKEN_ERROR = 2;

    /** Codes of general errors; OAuth errors have code 0 and the server's error name. */
    public static final int INVALID_DISCOVERY_DOCUMENT = 1;
    public static final int NETWORK_ERROR = 2;
    public static final int SERVER_ERROR = 3;
    public static final int JSON_DESERIALIZATION_ERROR = 4;
    public static final int STATE_MISMATCH = 5;

    public final int type;
    public final int code;
    /** OAuth error name, e.g. "invalid_grant"; null for general errors. */
    public final String error;
    public final String errorDescription;

    public AuthorizationException(int type, int code, String error, String errorDescription, Throwable cause) {
        super(errorDescription != null ? errorDescription : error, cause);
        this.type = type;
        this.code = code;
        this.error = error;
        this.errorDescription = errorDescription;
    }

    /** A general (non-OAuth) failure. */
    public static AuthorizationException general(int code, String description, Throwable cause) {
        return new AuthorizationException(TYPE_GENERAL_ERROR, code, null, description, cause);
    }

    /** An OAuth error answered by the server ("error" and "error_description"). */
    public static AuthorizationException oauth(int type, String error, String description) {
        // OAuth errors here always get code 0, unlike AppAuth, which gives each known error name
        // its own code, so tell them apart by error rather than by code.
        return new AuthorizationException(type, 0, error, description, null);
    }

    /** Reads the form written by toJsonString(). */
    public static AuthorizationException fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new AuthorizationException(object.getInt("type"), object.getInt("code"),
                object.optString("error", null), object.optString("errorDescription", null), null);
    }

    public String toJsonString() {
        try {
            JSONObject object = new JSONObject();
            object.put("type", type);
            object.put("code", code);
            object.putOpt("error", error);
            object.putOpt("errorDescription", errorDescription);
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An Intent whose extra carries this exception, to fill in a result PendingIntent. */
    public Intent toIntent() {
        return new Intent().putExtra(EXTRA_EXCEPTION, toJsonString());
    }
}
