// Stand-in for AppAuth's AuthorizationResponse (obfuscated name d8.g_2): only the members the app
// calls, plus the JSON and Intent-extra forms the stand-in browser step sends back.
package d8;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public final class g_2 {
    /** Intent extra holding the JSON form. */
    public static final String EXTRA_RESPONSE = "net.openid.appauth.AuthorizationResponse";

    /** The request this answers. */
    public final f_2 c;
    public final String state;
    /** The authorization code to exchange for tokens. */
    public final String f;

    public g_2(f_2 request, String state, String authorizationCode) {
        this.c = request;
        this.state = state;
        this.f = authorizationCode;
    }

    /** Reads the JSON form written by toJsonString(). */
    public static g_2 F(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new g_2(f_2.fromJson(object.getJSONObject("request")),
                object.optString("state", null), object.optString("code", null));
    }

    public String toJsonString() {
        try {
            JSONObject object = new JSONObject();
            object.put("request", c.toJson());
            object.putOpt("state", state);
            object.putOpt("code", f);
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An Intent whose extra carries this response, to fill in a result PendingIntent. */
    public Intent toIntent() {
        return new Intent().putExtra(EXTRA_RESPONSE, toJsonString());
    }
}
