package com.renvaro.business.auth;

import d8.h_2;
import d8.k_2;
import d8.l_2;
import d8.v_2;

import net.openid.appauth.AuthorizationException;

/**
 * Routes both callback kinds to the authentication activity: a delivers a token result, b a
 * service configuration for starting authentication.
 */
public final class TokenServiceCallbacks implements k_2, h_2 {
    public final TokenServiceAuthenticateActivity activity;
    public TokenServiceCallbacks(TokenServiceAuthenticateActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void a(v_2 tokenResponse, AuthorizationException authorizationException) {
        TokenServiceAuthenticateActivity.invokeTokenResultCallback(activity, tokenResponse, authorizationException);
    }

    @Override
    public final void b(l_2 serviceConfiguration, AuthorizationException exception) {
        TokenServiceAuthenticateActivity.invokePerformAuthenticationCallback(activity, serviceConfiguration, exception);
    }
}
