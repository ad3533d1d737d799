/*
 * Sign-in runs in two stages: onCreate keeps the current credentials and resolves the token
 * service address on a worker thread, then signIn, back on the UI thread, picks the route. The
 * token service route ends in onResume, which compares the current credentials with the kept ones;
 * the sign-in screen route ends in onActivityResult. Both call moveOn on success and finish
 * otherwise.
 */
package com.renvaro.selfservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.renvaro.business.AuthenticatorActivity;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.auth.NewUserCredentials;
import com.renvaro.business.auth.TokenServiceUtils;

/**
 * The app's sign-in: looks up the environment's token service and signs in through it when there
 * is one, else through the sign-in screen, and moves on to the launch screen once the credentials
 * are current. A user still signed in (the password prompt's fallback) is asked to sign in again
 * and then returns to the screen they were on.
 * Opened by the sign-in screen when the server refuses this version of the app, it shows the
 * server's message and update link instead.
 */
public class LoginActivity extends Activity {
    /**
     * onActivityResult does not check the request code, as this is the only activity started for a
     * result here.
     */
    private static final int SignInRequest = 1;

    /**
     * Null unless a user was already signed in; a different object afterwards means a new sign-in
     * took place.
     */
    private NewUserCredentials _credentialsBefore;
    /**
     * Set only once the token service route starts, so the first onResume, which comes before
     * signIn, does nothing.
     */
    private boolean _tokenServiceSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String clientFailedMessage = getIntent().getStringExtra("checkClientFailedMessage");
        if (clientFailedMessage != null) {
            String updateUrl = getIntent().getStringExtra("checkClientFailedUpdateUrl");
            TextView message = new TextView(this);
            message.setText(updateUrl == null ? clientFailedMessage : clientFailedMessage + "\n\n" + updateUrl);
            Linkify.addLinks(message, Linkify.WEB_URLS);
            setContentView(message);
            return;
        }
        _credentialsBefore = NewAuthenticator.getInstance().getCurrentCredentials();
        // signIn is posted back to the UI thread because it starts activities.
        new Thread(() -> {
            TokenServiceUtils.initTokenServiceUrl();
            runOnUiThread(this::signIn);
        }, "LoginActivity").start();
    }

    private void signIn() {
        if (TokenServiceUtils.getTokenServiceUrl() != null) {
            _tokenServiceSignIn = true;
            TokenServiceUtils.authenticate(this);
        } else {
            // The session-expiry notice passes on the last user's name.
            Intent intent = new Intent(this, AuthenticatorActivity.class)
                    .putExtra("username", getIntent().getStringExtra("username"));
            if (_credentialsBefore != null) {
                // A signed-in user confirms their own account, so their name replaces any name
                // passed in.
                intent.putExtra("username", _credentialsBefore.getUserName()).putExtra("confirmCredentials", true);
            }
            startActivityForResult(intent, SignInRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The token service's sign-in screen closes once it has made new credentials current, or
        // without them when the sign-in failed or was left.
        NewUserCredentials credentials = NewAuthenticator.getInstance().getCurrentCredentials();
        // Compared by reference: the same credentials object as before means no new sign-in, and
        // the screen closes.
        if (_tokenServiceSignIn && credentials != null && credentials != _credentialsBefore) {
            moveOn();
        } else if (_tokenServiceSignIn) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, a failure, or OK without current credentials closes this screen without moving
        // on.
        if (resultCode == RESULT_OK && NewAuthenticator.getInstance().getCurrentCredentials() != null) {
            moveOn();
        } else {
            finish();
        }
    }

    /**
     * Resets the inactivity timeout, opens the launch screen only for a first sign-in, and closes
     * this screen either way.
     */
    private void moveOn() {
        ((Application) getApplication()).resetInactivityTimeout(true);
        // The password prompt's fallback returns to the screen the user was on.
        if (_credentialsBefore == null) {
            startActivity(new Intent(this, LaunchScreenActivity.class));
        }
        finish();
    }
}
