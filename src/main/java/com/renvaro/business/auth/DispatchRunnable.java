package com.renvaro.business.auth;

import d8.g_2;
import d8.v_2;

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
        // The payload must match the kind: a v_2 for 0, a g_2 otherwise. A mismatch fails with
        // ClassCastException when run.
        switch (kind) {
            case 0:
                TokenServiceAuthenticateActivity.invokeProcessResponseCallback(activity, (v_2) payload);
                break;
            default:
                TokenServiceAuthenticateActivity.invokeOnCreateCallback(activity, (g_2) payload);
                break;
        }
    }
}
