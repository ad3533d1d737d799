package com.renvaro.business.auth;

import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

/**
 * Runs one of the activity's response handlers; kind 0 handles a token response,
 * any other kind an authorization response.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final TokenServiceAuthenticateActivity activity;
    public final Object payload;

    public DispatchRunnable(TokenServiceAuthenticateActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }
    @Override
    public final void run() {
        // The payload must match the kind: a TokenResponse for 0, an AuthorizationResponse
        // otherwise. A mismatch fails with ClassCastException when run.
        switch (kind) {
            case 0:
                TokenServiceAuthenticateActivity.invokeProcessResponseCallback(activity, (TokenResponse) payload);
                break;
            default:
                TokenServiceAuthenticateActivity.invokeOnCreateCallback(activity, (AuthorizationResponse) payload);
                break;
        }
    }
}
