/*
 * Builds its screen in code, a text line above a disabled OK button. onResume asks both providers
 * for updates every second at any distance and onPause removes them, so locations arrive only
 * while the screen is in front. Each location reaches setLocation on the UI thread through the
 * listeners, replaces the previous one and enables the button; onButtonClick returns the one held.
 */
package com.renvaro.selfservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

/**
 * Lets the user pick the current location: fixes from the GPS ($1) and network ($2) providers are
 * shown as they arrive, and the button returns the latest one to the caller as "Latitude" and
 * "Longitude" extras.
 */
public class SelectLocationActivity extends Activity {
    private static final String _tag = "SelectLocationActivity";

    private final GpsLocationListener _gpsListener = new GpsLocationListener(this);
    private final NetworkLocationListener _networkListener = new NetworkLocationListener(this);
    private TextView _locationText;
    private Button _button;
    /**
     * Null until the first location arrives, which onButtonClick checks.
     */
    Location _location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        _locationText = new TextView(this);
        _button = new Button(this);
        _button.setText(android.R.string.ok);
        // Stays disabled until setLocation has a location to offer.
        _button.setEnabled(false);
        _button.setOnClickListener(new ActionClickListener(this, 0));
        layout.addView(_locationText);
        layout.addView(_button);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // A 1000 ms minimum interval and a 0 m minimum distance; a failure on the GPS request
            // skips the network request too, since both share one try.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, _gpsListener);
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, _networkListener);
        } catch (SecurityException | IllegalArgumentException e) {
            EventLog.logException(_tag, LogSeverity.Warning, e, "Location updates unavailable");
        }
    }

    @Override
    protected void onPause() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(_gpsListener);
        manager.removeUpdates(_networkListener);
        super.onPause();
    }

    /**
     * Shows a new fix and lets the user choose it.
     */
    void setLocation(Location location) {
        _location = location;
        // Six decimals: latitude 51.5 and longitude -0.12 show as 51.500000, -0.120000.
        _locationText.setText(String.format("%.6f, %.6f", location.getLatitude(), location.getLongitude()));
        _button.setEnabled(true);
    }

    /**
     * Returns the chosen location to the caller and closes.
     */
    public static void onButtonClick(SelectLocationActivity activity, android.view.View view) {
        // Ignores a click before any location arrives.
        if (activity._location == null) {
            return;
        }
        Intent result = new Intent();
        result.putExtra("Latitude", activity._location.getLatitude());
        result.putExtra("Longitude", activity._location.getLongitude());
        activity.setResult(RESULT_OK, result);
        activity.finish();
    }
}
