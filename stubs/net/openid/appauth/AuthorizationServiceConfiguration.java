// Stand-in for AppAuth's AuthorizationServiceConfiguration and its RetrieveConfigurationCallback:
// the token service's endpoints, read from its OpenID discovery document.
package net.openid.appauth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizationServiceConfiguration {
    public final Uri authorizationEndpoint;
    public final Uri tokenEndpoint;
    /** Null when the service offers no end-session endpoint. */
    public final Uri endSessionEndpoint;

    public AuthorizationServiceConfiguration(Uri authorizationEndpoint, Uri tokenEndpoint,
            Uri endSessionEndpoint) {
        this.authorizationEndpoint = authorizationEndpoint;
        this.tokenEndpoint = tokenEndpoint;
        this.endSessionEndpoint = endSessionEndpoint;
    }

    /**
     * Fetches {@code <issuer>/.well-known/openid-configuration} on a background thread and tells
     * callback on the main thread.
     */
    public static void fetchFromIssuer(Uri issuer, RetrieveConfigurationCallback callback) {
        Uri discoveryUri = issuer.buildUpon()
                .appendPath(".well-known")
                .appendPath("openid-configuration")
                .build();
        new Thread(() -> {
            AuthorizationServiceConfiguration configuration = null;
            AuthorizationException failure = null;
            try {
                HttpURLConnection connection = DefaultConnectionBuilder.INSTANCE.openConnection(discoveryUri);
                connection.setRequestProperty("Accept", "application/json");
                int status = connection.getResponseCode();
                String body = readBody(connection);
                if (status != HttpURLConnection.HTTP_OK) {
                    failure = AuthorizationException.general(AuthorizationException.SERVER_ERROR,
                            "Discovery answered HTTP " + status, null);
                } else {
                    JSONObject document = new JSONObject(body);
                    // Only authorization_endpoint and token_endpoint are required here, and
                    // end_session_endpoint is read when present; AppAuth's own discovery parsing
                    // also requires fields such as issuer and jwks_uri and reports their absence
                    // as an invalid discovery document.
                    configuration = new AuthorizationServiceConfiguration(
                            Uri.parse(document.getString("authorization_endpoint")),
                            Uri.parse(document.getString("token_endpoint")),
                            document.has("end_session_endpoint")
                                    ? Uri.parse(document.getString("end_session_endpoint")) : null);
                }
            } catch (IOException e) {
                failure = AuthorizationException.general(AuthorizationException.NETWORK_ERROR,
                        "Network error fetching " + discoveryUri, e);
            } catch (JSONException e) {
                failure = AuthorizationException.general(
                        AuthorizationException.INVALID_DISCOVERY_DOCUMENT, "Invalid discovery document", e);
            }
            AuthorizationServiceConfiguration result = configuration;
            AuthorizationException error = failure;
            onMainThread(() -> callback.onFetchConfigurationCompleted(result, error));
        }, "AppAuth discovery").start();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("authorizationEndpoint", authorizationEndpoint.toString());
        json.put("tokenEndpoint", tokenEndpoint.toString());
        if (endSessionEndpoint != null) {
            json.put("endSessionEndpoint", endSessionEndpoint.toString());
        }
        return json;
    }

    static AuthorizationServiceConfiguration fromJson(JSONObject json) throws JSONException {
        return new AuthorizationServiceConfiguration(Uri.parse(json.getString("authorizationEndpoint")),
                Uri.parse(json.getString("tokenEndpoint")),
                json.has("endSessionEndpoint") ? Uri.parse(json.getString("endSessionEndpoint")) : null);
    }

    /** The response body, or the error body for a failure status (empty when there is none). */
    static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400
                ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    /** Runs task on the main looper, as AppAuth delivers its callbacks. */
    static void onMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Told on the main thread with the configuration or the failure. */
    public interface RetrieveConfigurationCallback {
        void onFetchConfigurationCompleted(AuthorizationServiceConfiguration configuration,
                AuthorizationException exception);
    }
}
