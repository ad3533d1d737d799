/*
 * Drives browser-based OpenID sign-in in stages, and each browser result relaunches this activity
 * class. A plain start fetches the issuer configuration, launches the authorization request in a
 * custom tab and finishes. The browser result comes back as a serialized response or exception
 * extra. A response then goes through a second configuration fetch, a code-for-token exchange and
 * credential setup. Each stage arrives through TokenServiceCallbacks, RefreshCallback or
 * DispatchRunnable and the static invoke methods. A failure at any stage shows one error alert,
 * and its positive button closes the activity.
 */
package com.renvaro.business.auth;

import android.accounts.Account;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.renvaro.android.extensions.ActivityBase;
import com.renvaro.android.extensions.FragmentDialogCallbackIfc;
import com.renvaro.business.R;
import com.renvaro.business.UserLoginResult;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.Preconditions;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

public class TokenServiceAuthenticateActivity extends ActivityBase implements FragmentDialogCallbackIfc {
    /**
     * Identifies the failure alert, so that onDialogFragmentPositiveResult closes the activity
     * only for this dialog.
     */
    private static final int DIALOG_ID_ERROR = 1001;

    /**
     * A single background thread runs both DispatchRunnable stages in the order they are
     * submitted, off the thread that delivers intents and library callbacks.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Builds the PendingIntent that the authorization service fires with its result. The same
     * intent is given for completion and for cancellation, so either outcome relaunches this
     * activity.
     */
    private PendingIntent getReturnIntent() {
        Intent intent =  new Intent(this, TokenServiceAuthenticateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = 0;
        // From Android 12 a PendingIntent needs an explicit mutability flag. Being mutable lets
        // the result extras be filled in when it is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // Keeps the low 28 bits of the clock as the request code. It therefore always fits a
        // non-negative int, from 0 to 268435455, and varies from call to call.
        long time = System.currentTimeMillis() & 0xFFFFFFFL;
        PendingIntent pendingIntent =  PendingIntent.getActivity(this, (int)time, intent, flags);
        return pendingIntent;
    }

    /**
     * Entry point for DispatchRunnable kind 1, run on the executor after onCreate finds an
     * authorization response.
     */
    public static void invokeOnCreateCallback(TokenServiceAuthenticateActivity instance, AuthorizationResponse response)
    {
        instance.handleOnCreateResponse(response);
    }

    private void handleOnCreateResponse(AuthorizationResponse response) {
            processTokenServiceResponse(response);
    }

    /**
     * Entry point for DispatchRunnable kind 0, run on the executor once the code exchange has
     * returned tokens.
     */
    public static void invokeProcessResponseCallback(TokenServiceAuthenticateActivity instance, TokenResponse tokenResponse)
    {
        instance.handleTokenResponse(tokenResponse);
    }

    private void handleTokenResponse(TokenResponse tokenResponse) {
        // The login result is built from the token response, and the user name it carries is used
        // to look up a stored account.
        final UserLoginResult userLoginResult = new UserLoginResult(tokenResponse);
        // An existing account keeps this sign-in's tokens, as after a login task.
        Account account = NewAuthenticator.getInstance().getAccountManagementUtils().getExistingAccount(userLoginResult.getUserName());
        if (account != null) {
            UserLoginTask.storeNewTokens(this, NewAuthenticator.getInstance(), account, userLoginResult);
        }
        try {
            // As at the sign-in screen, the listener hands over the credentials, so they are
            // current before the activity closes and their state is the refresh's outcome.
            NewUserCredentials.createCredentialsFromLogin(null, userLoginResult,
                    new NewUserCredentials.CredentialReadinessListener() {
                @Override
                public void onCredentialsLoadFailure(NewUserCredentials credentials) {
                    // On failure the credentials are still installed, flagged false, and the error
                    // alert is shown instead of closing the activity.
                    NewAuthenticator.getInstance().setCurrentCredentials(credentials, false);
                    processError(credentials.getLastFailure());
                }

                @Override
                public void onCredentialsReady(NewUserCredentials credentials) {
                    NewAuthenticator.getInstance().setCurrentCredentials(credentials, true);
                    finish();
                }
            });
        } catch (AuthenticationOperationException e) {
            processError(e);
        }
    }

    /**
     * Reached from TokenServiceCallbacks after the issuer configuration fetch started by
     * performAuthentication.
     */
    public static void invokePerformAuthenticationCallback(TokenServiceAuthenticateActivity instance, AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException exception)
    {
        instance.handleAuthenticationResponse(serviceConfiguration, exception);
    }

    private void handleAuthenticationResponse(AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException exception) {
        // Launch the Auth request
       if (serviceConfiguration == null || exception != null) {
            // A null configuration with no exception also lands here, so processError can receive
            // null.
            processError(exception);
        } else {
            AuthorizationService authService = TokenServiceUtils.createAuthorizationService(this);
            // Each launch gets a fresh request with its own state, nonce and PKCE verifier. The
            // returned response carries this request, and createTokenExchangeRequest later reads
            // it.
            AuthorizationRequest authorizationRequest = TokenServiceUtils.createAuthorizationRequest(this, serviceConfiguration);

            PendingIntent returnIntent = getReturnIntent();
            // Because completion and cancellation share one intent, onCreate must tell the
            // outcomes apart by their extras.
            authService.performAuthorizationRequest(
                authorizationRequest,
                    returnIntent,
                    returnIntent,
                    authService.createCustomTabsIntentBuilder(authorizationRequest.toUri())
                        .build());
            // The activity closes at once; the browser result starts it again through the return
            // intent.
            finish();
        }
    }

    /**
     * Reached from TokenServiceCallbacks when the code exchange request completes.
     */
    public static void invokeTokenResultCallback(TokenServiceAuthenticateActivity instance, TokenResponse tokenResponse, AuthorizationException authException)
    {
        instance.handleTokenResult(tokenResponse, authException);
    }

    private void handleTokenResult(TokenResponse tokenResponse, AuthorizationException authException) {
        if (tokenResponse == null || authException != null) {
            processError(authException);
        } else {
            // Success moves the credential work onto the executor as kind 0, whose payload must be
            // a TokenResponse.
            executor.execute(new DispatchRunnable(TokenServiceAuthenticateActivity.this, tokenResponse,0));
        }
    }

    /**
     * Reached from RefreshCallback after processTokenServiceResponse refetches the configuration
     * for a received authorization response.
     */
    public static void invokeTokenExchangeCallback(TokenServiceAuthenticateActivity instance, AuthorizationResponse authorizationResponse, AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException exception)
    {
        instance.handleTokenExchange(authorizationResponse, serviceConfiguration, exception);
    }

    private void handleTokenExchange(AuthorizationResponse authorizationResponse, AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException exception) {
        // The exchange callback is TokenServiceCallbacks, whose onTokenRequestCompleted routes to
        // handleTokenResult.
        if (serviceConfiguration != null && exception == null) {
            AuthorizationService authService = TokenServiceUtils.createAuthorizationService(this);
            TokenRequest request = TokenServiceUtils.createTokenExchangeRequest(this, authorizationResponse);
            authService.performTokenRequest(request, new TokenServiceCallbacks(TokenServiceAuthenticateActivity.this));
        } else {
            processError(exception);
        }
    }

    /**
     * Start of a fresh sign-in, used only when onCreate finds neither a response extra nor an
     * exception extra.
     */
    private void performAuthentication()
    {
        Uri url = Uri.parse(TokenServiceUtils.getTokenServiceUrl());
        AuthorizationServiceConfiguration.fetchFromIssuer(url, new TokenServiceCallbacks(TokenServiceAuthenticateActivity.this));
    }

    /**
     * Shows the failure alert and logs at warning level. The activity stays open until the alert's
     * positive button is pressed.
     */
    private void processError(Exception e) {
        getDialogHelper().showAlert(R.string.activity_token_service_authenticate_failed_to_authenticate, DIALOG_ID_ERROR);
        EventLog.logException(LogSeverity.Warning, e, "Authentication failed");
    }

    private void processTokenServiceResponse(AuthorizationResponse response) {
        Uri url = Uri.parse(TokenServiceUtils.getTokenServiceUrl());
        // Pairs the refetched configuration with the response in a RefreshCallback, so the
        // exchange step receives both.
        AuthorizationServiceConfiguration.fetchFromIssuer(url, new RefreshCallback(this, response));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            // Window features must be requested before the content view is set, which is why this
            // call comes first.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_token_service_authenticate);

            AuthorizationResponse response = null;
            AuthorizationException exception = null;
            // Determine the result of the Authentication activity...
            Intent intent = getIntent();
            Preconditions.checkNotNull(intent, "dataIntent must not be null");
            // These are the keys under which AppAuth serializes its result into the return intent.
            // Malformed JSON aborts onCreate with IllegalArgumentException.
            if (intent.hasExtra("net.openid.appauth.AuthorizationResponse")) {
                try {
                    response = AuthorizationResponse.jsonDeserialize(intent.getStringExtra("net.openid.appauth.AuthorizationResponse"));
                } catch (JSONException ex) {
                    throw new IllegalArgumentException("Intent contains malformed auth response", ex);
                }
            }

            // Determine if there is an exception from the Authentication activity...
            Intent exceptionIntent = getIntent();
            if (exceptionIntent.hasExtra("net.openid.appauth.AuthorizationException")) {
                try {
                    exception = AuthorizationException.fromJson(exceptionIntent.getStringExtra("net.openid.appauth.AuthorizationException"));
                } catch (JSONException ex) {
                    throw new IllegalArgumentException("Intent contains malformed exception data", ex);
                }
            }
            // An exception extra takes precedence over a response extra, and only a launch
            // carrying neither begins a new sign-in.
            if (exception != null) {
               // Trap an exception returned and display message
               processError(exception);
            }
            else if (response != null) {
                // Kind 1 must carry an AuthorizationResponse; the exchange then continues from the
                // executor thread.
                executor.execute(new DispatchRunnable(TokenServiceAuthenticateActivity.this, response,1));
            } else {
                performAuthentication();
            }
    }

    /**
     * Only the error alert closes the activity; negative results are ignored.
     */
    @Override
    public void onDialogFragmentPositiveResult(DialogFragment dialog, int id) {
        if (id == DIALOG_ID_ERROR) {
            finish();
        }
    }

    @Override
    public void onDialogFragmentNegativeResult(DialogFragment dialog, int id) {
    }
}
