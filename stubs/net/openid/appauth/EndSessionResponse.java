// Stand-in for AppAuth's EndSessionResponse: only the members the app calls, plus the JSON and
// Intent-extra forms the stand-in browser step sends back.
package net.openid.appauth;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public final class EndSessionResponse {
    /** Intent extra holding the JSON form. */
    public static final String EXTRA_RESPONSE = "net.openid.appauth.EndSessionResponse";

    public final String state;

    public EndSessionResponse(String state) {
        this.state = state;
    }

    /** Reads the JSON form written by jsonSerializeString(). */
    public static EndSessionResponse jsonDeserialize(String json) throws JSONException {
        return new EndSessionResponse(new JSONObject(json).optString("state", null));
    }

    public String jsonSerializeString() {
        try {
            // Only state is written here; AppAuth's JSON form of this response also carries the
            // request, and its jsonDeserialize rejects JSON without it.
            return new JSONObject().putOpt("state", state).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An Intent whose extra carries this response, to fill in a result PendingIntent. */
    public Intent toIntent() {
        return new Intent().putExtra(EXTRA_RESPONSE, jsonSerializeString());
    }
}
