package com.renvaro.business.auth;

import java.util.concurrent.CountDownLatch;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

/**
 * What target and argument hold depends on the method that fires.
 * onTokenRequestCompleted expects a UserLoginResultHolder and a CountDownLatch;
 * onFetchConfigurationCompleted expects a TokenServiceAuthenticateActivity and an authorization
 * response. Other pairings throw ClassCastException.
 */
public final class RefreshCallback implements AuthorizationServiceConfiguration.RetrieveConfigurationCallback, AuthorizationService.TokenResponseCallback {
    public final Object target;
    public final Object argument;

    public RefreshCallback(Object target, Object argument) {
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException authorizationException) {
        TokenServiceUtils.onRefreshResult((TokenServiceUtils.UserLoginResultHolder)target, (CountDownLatch)argument, tokenResponse, authorizationException);
    }

    @Override
    public final void onFetchConfigurationCompleted(AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException exception) {
        TokenServiceAuthenticateActivity.invokeTokenExchangeCallback((TokenServiceAuthenticateActivity) target, (AuthorizationResponse)argument, serviceConfiguration, exception);
    }
}
