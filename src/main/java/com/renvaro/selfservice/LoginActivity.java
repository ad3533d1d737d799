package com.renvaro.selfservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renvaro.business.AuthenticatorActivity;
import com.renvaro.business.auth.NewAuthenticator;

/**
 * Starts the sign-in screen and moves on to the launch screen once the user is signed in.
 */
public class LoginActivity extends Activity {
    private static final int SignInRequest = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (NewAuthenticator.getInstance().getCurrentCredentials() != null) {
            moveOn();
        } else {
            startActivityForResult(new Intent(this, AuthenticatorActivity.class), SignInRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && NewAuthenticator.getInstance().getCurrentCredentials() != null) {
            moveOn();
        } else {
            finish();
        }
    }

    private void moveOn() {
        startActivity(new Intent(this, LaunchScreenActivity.class));
        finish();
    }
}
