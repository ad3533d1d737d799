// Stand-in for AppAuth's EndSessionResponse (obfuscated name d8.r_2): only the members the app
// calls, plus the JSON and Intent-extra forms the stand-in browser step sends back.
package d8;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public final class r_2 {
    /** Intent extra holding the JSON form. */
    public static final String EXTRA_RESPONSE = "net.openid.appauth.EndSessionResponse";

    public final String state;

    public r_2(String state) {
        this.state = state;
    }

    /** Reads the JSON form written by toJsonString(). */
    public static r_2 F(String json) throws JSONException {
        return new r_2(new JSONObject(json).optString("state", null));
    }

    public String toJsonString() {
        try {
            return new JSONObject().putOpt("state", state).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An Intent whose extra carries this response, to fill in a result PendingIntent. */
    public Intent toIntent() {
        return new Intent().putExtra(EXTRA_RESPONSE, toJsonString());
    }
}
