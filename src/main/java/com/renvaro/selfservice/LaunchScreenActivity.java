/*
 * Builds its only view in code: a text that greets the current user by name, or shows the app name
 * when no credentials are current.
 */
package com.renvaro.selfservice;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.auth.NewUserCredentials;

/**
 * The signed-in home screen: greets the user and asks for the password again after inactivity.
 */
public class LaunchScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView welcome = new TextView(this);
        NewUserCredentials credentials = NewAuthenticator.getInstance().getCurrentCredentials();
        welcome.setText(credentials == null ? getString(R.string.app_name)
                : getString(R.string.launch_welcome, credentials.getUserName()));
        setContentView(welcome);
    }

    /**
     * Runs on every return to this screen, not only at creation, so the inactivity check also
     * covers time spent away from it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((Application) getApplication()).checkIfInactivityPasswordPromptRequired(this);
    }
}
