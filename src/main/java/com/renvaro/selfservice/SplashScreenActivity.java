/*
 * Startup screen that shows status text while the application prepares. Once readiness is
 * reported, it sends the user to the launch screen if credentials exist, or to login otherwise. It
 * registers as a readiness listener in onResume and unregisters in onPause and on readiness, so it
 * listens only while resumed. On a rooted device it shows an error dialog instead of registering,
 * and either dialog button ends the process.
 */
package com.renvaro.selfservice;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.renvaro.android.extensions.DialogHelper;
import com.renvaro.android.extensions.FragmentDialogCallbackIfc;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.Root;

import androidx.appcompat.app.AppCompatActivity;

import v4.FeatureSwitch;

public class SplashScreenActivity extends AppCompatActivity implements ApplicationReadyListener, FragmentDialogCallbackIfc {
    private static final String _tag = "SplashScreenActivity";

    @Override
    public void onApplicationPreparationStateChange(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView message = findViewById(R.id.statusMessage);
                message.setText(status);
            }
        });
    }

    @Override
    public void onApplicationReady() {
        com.renvaro.utilities.EventLog.addLogEntry(_tag, LogSeverity.Information, "*** Application Ready ***");
        // Unregistering before navigating stops further readiness callbacks from reaching this
        // finishing activity.
        Application.unregisterApplicationReadyListener(this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent;

                // Skip the login screen when credentials are already available
                if (NewAuthenticator.getInstance().getCurrentCredentials() != null) {
                    intent = new Intent(SplashScreenActivity.this, LaunchScreenActivity.class);
                } else {
                    intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                }

                startActivity(intent);
                // Finishing removes the splash from the back stack, so Back on the next screen
                // does not return here.
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings feature switch is enabled before the layout is inflated.
        FeatureSwitch.getInstance().settings.setEnabled(Boolean.TRUE);
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onPause() {
        Application.unregisterApplicationReadyListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A rooted device never registers for readiness, so the app cannot move past this screen;
        // the dialog results below end the process.
        if (new Root().isDeviceRooted(this)) {
            DialogHelper helper = new DialogHelper(this, this);
            helper.showError(String.format(getString(R.string.device_rooted), getString(R.string.app_name)));
        } else {
            Application.registerApplicationReadyListener(this);
        }
    }

    @Override
    public void onDialogFragmentNegativeResult(DialogFragment fragment, int requestCode) {
        // Both dialog outcomes exit, because the only dialog this activity shows is the
        // rooted-device error.
        System.exit(0);
    }

    @Override
    public void onDialogFragmentPositiveResult(DialogFragment fragment, int requestCode) {
        System.exit(0);
    }
}
