/*
 * Ends the session at the issuer with a browser end-session request, across two launches of this
 * activity. A start without result extras fetches the issuer configuration, builds the request
 * with the ID token from the ID_TOKEN extra, opens it in a custom tab and finishes. The browser
 * result relaunches the activity. A serialized end-session response simply finishes it. An
 * exception extra shows an error alert whose positive button closes it.
 */
package com.renvaro.business.auth;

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
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.EndSessionResponse;
import net.openid.appauth.Preconditions;

import org.json.JSONException;

public class TokenServiceLogoutActivity extends ActivityBase implements FragmentDialogCallbackIfc
{
    /**
     * Extra key the caller sets on the starting intent, holding the ID token sent as hint. If
     * absent the hint is null; an empty string makes createEndSessionRequest fail.
     */
    public static final String ID_TOKEN = "IdToken";
    /**
     * Identifies the failure alert handled in onDialogFragmentPositiveResult.
     */
    private static final int DIALOG_ID_ERROR = 1001;

    /**
     * One PendingIntent serves both completion and cancellation, so either outcome relaunches this
     * activity for onCreate to sort out.
     */
    private PendingIntent getReturnIntent() {
            Intent intent =  new Intent(this, TokenServiceLogoutActivity.class);
            // Use FLAG_ACTIVITY_CLEAR_TOP to ensure any other activities that might be on the back stack are cleared
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int flags = 0;
            // Android 12 and later require an explicit mutability flag. Being mutable lets the
            // result extras be added when the intent is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // The request code is the clock's low 28 bits, always a non-negative int between 0 and
        // 268435455.
        long time = System.currentTimeMillis() & 0xFFFFFFFL;
        PendingIntent pendingIntent =  PendingIntent.getActivity(this, (int)time, intent, flags);
        return pendingIntent;
    }

    public static void invokePerformLogoutCallback(TokenServiceLogoutActivity instance, AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException exception)
    {
        instance.handleLogoutConfiguration(serviceConfiguration, exception);
    }

    private void handleLogoutConfiguration(AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException exception) {
        // Launch the end session request
       if (serviceConfiguration == null || exception != null) {
            // A null configuration without an exception also reaches processError, passing null.
            processError(exception);
        } else {
            AuthorizationService authService = TokenServiceUtils.createAuthorizationService(this);

            // The ID token is read from the intent that started this launch, so it must be set by
            // whoever starts the logout.
            EndSessionRequest logoutRequest =
                    TokenServiceUtils.createEndSessionRequest(this, serviceConfiguration, getIntent().getStringExtra(ID_TOKEN));
            PendingIntent returnIntent = getReturnIntent();
            authService.performEndSessionRequest(
                    logoutRequest,
                    returnIntent,
                    returnIntent,
                    authService.createCustomTabsIntentBuilder(logoutRequest.toUri())
                            .build());
            // Finishing now leaves only the browser open; its result starts a new launch of this
            // activity.
            finish();
        }
    }

    @Override
    public void onDialogFragmentPositiveResult(DialogFragment dialog, int id) {
        if (id == DIALOG_ID_ERROR) {
            finish();
        }
    }

    @Override
    public void onDialogFragmentNegativeResult(DialogFragment dialog, int id) {
    }

    private void performLogout() {
        Uri url = Uri.parse(TokenServiceUtils.getTokenServiceUrl());
        // The lambda routes the fetched configuration back through invokePerformLogoutCallback to
        // handleLogoutConfiguration.
        AuthorizationServiceConfiguration.fetchFromIssuer(url, (serviceConfiguration, exception) ->
                invokePerformLogoutCallback(TokenServiceLogoutActivity.this, serviceConfiguration, exception));
    }

    private void processError(Exception e) {
        getDialogHelper().showAlert(R.string.activity_token_service_logout_failed_to_logout, DIALOG_ID_ERROR);
        EventLog.logException(LogSeverity.Warning, e, "Log out failed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_token_service_logout);

        EndSessionResponse response = null;

        // Determine the result of the Logout activity...
        Intent intent = getIntent();
        Preconditions.checkNotNull(intent, "dataIntent must not be null");
        if (intent.hasExtra("net.openid.appauth.EndSessionResponse")) {
            try {
                response = EndSessionResponse.jsonDeserialize(intent.getStringExtra("net.openid.appauth.EndSessionResponse"));
            } catch (JSONException ex) {
                throw new IllegalArgumentException("Intent contains malformed auth response", ex);
            }
        }

        if (response != null) {
            // The session has ended, close this activity
            finish();
        } else if (intent.hasExtra("net.openid.appauth.AuthorizationException")) {
            // The end-session step failed; starting it again would loop.
            processError(new IllegalStateException(intent.getStringExtra("net.openid.appauth.AuthorizationException")));
        } else {
            // Reached only when no result extras are present, that is on the first launch.
            performLogout();
        }
    }
}
