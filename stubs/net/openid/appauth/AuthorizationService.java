// Stand-in for AppAuth's AuthorizationService, its TokenResponseCallback and its browser step: the
// stand-in token service approves sign-in and sign-out at once, so instead of opening a browser
// this performs the GET itself, reads the 302 redirect and sends the result PendingIntent, as
// AppAuth does once the browser returns. Token requests are form POSTs over HTTP.
package net.openid.appauth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.openid.appauth.browser.CustomTabManager;
import net.openid.appauth.internal.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizationService {
    private final Context context;
    private final AppAuthConfiguration configuration;
    /** The custom tabs connection manager; the stand-in binds no service, so it stays unbound. */
    public final CustomTabManager mCustomTabManager;
    /** Set once disposed; no requests after that. */
    public boolean mDisposed;

    public AuthorizationService(Context context, AppAuthConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
        this.mCustomTabManager = new CustomTabManager(context);
    }

    /** The pages that may be opened are not warmed up here. */
    public CustomTabsIntent.Builder createCustomTabsIntentBuilder(Uri... possibleUris) {
        checkNotDisposed();
        return new CustomTabsIntent.Builder();
    }

    /**
     * Authorization step: sends completed with the AuthorizationResponse extra, or with the
     * AuthorizationException extra on failure. The stand-in step cannot be cancelled.
     */
    public void performAuthorizationRequest(AuthorizationRequest request, PendingIntent completed,
            PendingIntent cancelled, CustomTabsIntent tab) {
        checkNotDisposed();
        Uri uri = request.toUri();
        new Thread(() -> {
            Intent result;
            try {
                Uri redirect = followOnce(uri, request.redirectUri);
                AuthorizationException error = checkRedirect(redirect, request.state,
                        AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR);
                result = error != null ? error.toIntent()
                        : new AuthorizationResponse(request, redirect.getQueryParameter("state"),
                                redirect.getQueryParameter("code")).toIntent();
            } catch (AuthorizationException e) {
                result = e.toIntent();
            }
            send(completed, result);
        }, "AppAuth authorization").start();
    }

    /**
     * End-session step: sends completed with the EndSessionResponse extra, or with the
     * AuthorizationException extra on failure.
     */
    public void performEndSessionRequest(EndSessionRequest request, PendingIntent completed,
            PendingIntent cancelled, CustomTabsIntent tab) {
        // cancelled and tab are never used, so nothing ever arrives on cancelled; AppAuth sends
        // cancelled when the user closes the browser before the redirect.
        checkNotDisposed();
        Uri uri = request.toUri();
        new Thread(() -> {
            Intent result;
            try {
                if (uri == null) {
                    throw AuthorizationException.general(AuthorizationException.INVALID_DISCOVERY_DOCUMENT,
                            "The token service has no end-session endpoint", null);
                }
                Uri redirect = followOnce(uri, request.postLogoutRedirectUri);
                AuthorizationException error = checkRedirect(redirect, request.state,
                        AuthorizationException.TYPE_GENERAL_ERROR);
                result = error != null ? error.toIntent()
                        : new EndSessionResponse(redirect.getQueryParameter("state")).toIntent();
            } catch (AuthorizationException e) {
                result = e.toIntent();
            }
            send(completed, result);
        }, "AppAuth end session").start();
    }

    /** Token request: posts the form on a background thread and tells callback on the main thread. */
    public void performTokenRequest(TokenRequest request, TokenResponseCallback callback) {
        checkNotDisposed();
        new Thread(() -> {
            TokenResponse response = null;
            AuthorizationException failure = null;
            try {
                response = postTokenRequest(request);
            } catch (AuthorizationException e) {
                failure = e;
            }
            TokenResponse tokens = response;
            AuthorizationException error = failure;
            AuthorizationServiceConfiguration.onMainThread(
                    () -> callback.onTokenRequestCompleted(tokens, error));
        }, "AppAuth token request").start();
    }

    private TokenResponse postTokenRequest(TokenRequest request) throws AuthorizationException {
        try {
            HttpURLConnection connection =
                    configuration.connectionBuilder.openConnection(request.configuration.tokenEndpoint);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");
            Uri.Builder form = new Uri.Builder();
            for (Map.Entry<String, String> entry : request.getRequestParameters().entrySet()) {
                form.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            JSONObject json = new JSONObject(AuthorizationServiceConfiguration.readBody(connection));
            if (json.has("error")) {
                throw AuthorizationException.oauth(AuthorizationException.TYPE_OAUTH_TOKEN_ERROR,
                        json.getString("error"), json.optString("error_description", null));
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw AuthorizationException.general(AuthorizationException.SERVER_ERROR,
                        "Token endpoint answered HTTP " + status, null);
            }
            return TokenResponse.fromJson(request, json);
        } catch (IOException e) {
            throw AuthorizationException.general(AuthorizationException.NETWORK_ERROR,
                    "Network error during token request", e);
        } catch (JSONException e) {
            throw AuthorizationException.general(AuthorizationException.JSON_DESERIALIZATION_ERROR,
                    "Invalid token response", e);
        }
    }

    /**
     * GETs uri without following the redirect; returns its Location, which must lead to expected
     * (when given).
     */
    private Uri followOnce(Uri uri, Uri expected) throws AuthorizationException {
        try {
            HttpURLConnection connection = configuration.connectionBuilder.openConnection(uri);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (status / 100 != 3 || location == null) {
                throw AuthorizationException.general(AuthorizationException.SERVER_ERROR,
                        "Expected a redirect from " + uri.getPath() + " but got HTTP " + status, null);
            }
            Uri redirect = Uri.parse(location);
            if (expected != null && !location.startsWith(expected.toString())) {
                throw AuthorizationException.general(AuthorizationException.SERVER_ERROR,
                        "Redirected to " + location + " instead of " + expected, null);
            }
            return redirect;
        } catch (IOException e) {
            throw AuthorizationException.general(AuthorizationException.NETWORK_ERROR,
                    "Network error opening " + uri.getPath(), e);
        }
    }

    /** The error the redirect reports, a state mismatch, or null when it is a success. */
    private static AuthorizationException checkRedirect(Uri redirect, String state, int type) {
        String error = redirect.getQueryParameter("error");
        if (error != null) {
            return AuthorizationException.oauth(type, error, redirect.getQueryParameter("error_description"));
        }
        if (state != null && !state.equals(redirect.getQueryParameter("state"))) {
            return AuthorizationException.general(AuthorizationException.STATE_MISMATCH,
                    "The response state does not match the request", null);
        }
        return null;
    }

    /** Sends the result PendingIntent with the result extras from the main thread. */
    private void send(PendingIntent completed, Intent extras) {
        AuthorizationServiceConfiguration.onMainThread(() -> {
            try {
                completed.send(context, 0, extras);
            } catch (PendingIntent.CanceledException e) {
                Logger.getInstance().log(android.util.Log.WARN, e, "Unable to send the sign-in result");
            }
        });
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("Service has been disposed and rendered inoperable");
        }
    }

    /** Told on the main thread with the token response or the failure. */
    public interface TokenResponseCallback {
        void onTokenRequestCompleted(TokenResponse response, AuthorizationException exception);
    }
}
