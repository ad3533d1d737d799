package com.renvaro.business.auth;

import d8.g_2;
import d8.h_2;
import d8.k_2;
import d8.l_2;
import d8.v_2;

import java.util.concurrent.CountDownLatch;

import net.openid.appauth.AuthorizationException;

/**
 * What target and argument hold depends on the method that fires. a expects a
 * UserLoginResultHolder and a CountDownLatch; b expects a TokenServiceAuthenticateActivity and an
 * authorization response. Other pairings throw ClassCastException.
 */
public final class RefreshCallback implements h_2, k_2 {
    public final Object target;
    public final Object argument;

    public RefreshCallback(Object target, Object argument) {
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void a(v_2 tokenResponse, AuthorizationException authorizationException) {
        TokenServiceUtils.onRefreshResult((TokenServiceUtils.UserLoginResultHolder)target, (CountDownLatch)argument, tokenResponse, authorizationException);
    }

    @Override
    public final void b(l_2 serviceConfiguration, AuthorizationException exception) {
        TokenServiceAuthenticateActivity.invokeTokenExchangeCallback((TokenServiceAuthenticateActivity) target, (g_2)argument, serviceConfiguration, exception);
    }
}
