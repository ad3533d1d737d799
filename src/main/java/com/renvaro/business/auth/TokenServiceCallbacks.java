/*
 * Carries the authentication activity into AppAuth's two callback interfaces, so one class serves
 * both performAuthentication's configuration fetch and handleTokenExchange's token request.
 */
package com.renvaro.business.auth;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

/**
 * Routes both callback kinds to the authentication activity: onTokenRequestCompleted delivers a
 * token result, onFetchConfigurationCompleted a service configuration for starting authentication.
 */
public final class TokenServiceCallbacks implements AuthorizationService.TokenResponseCallback, AuthorizationServiceConfiguration.RetrieveConfigurationCallback {
    public final TokenServiceAuthenticateActivity activity;
    public TokenServiceCallbacks(TokenServiceAuthenticateActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException authorizationException) {
        // A null response or a non-null exception ends in the error alert; a success is handed to
        // the activity's executor.
        TokenServiceAuthenticateActivity.invokeTokenResultCallback(activity, tokenResponse, authorizationException);
    }

    @Override
    public final void onFetchConfigurationCompleted(AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException exception) {
        // A success here launches the browser sign-in and finishes the activity.
        TokenServiceAuthenticateActivity.invokePerformAuthenticationCallback(activity, serviceConfiguration, exception);
    }
}
