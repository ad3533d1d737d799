package com.renvaro.business;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Foreground service that tracks the device's location while the user's "GPSEnabled" property is
 * set (NewUserCredentials.updateLocationTracker starts and stops it). It asks the LocationManager for
 * updates every "GPSPollFrequency" seconds, if location permission has been granted, and writes the
 * fixes to the event log in batches of "GPSBatchSize". The UPDATE_ATTRIBUTES broadcast changes both
 * values while it runs.
 */
public class LocationTrackerService extends Service implements LocationListener {

    public static final String ACTION_UPDATE_ATTRIBUTES = "com.renvaro.business.LocationTrackerService.UPDATE_ATTRIBUTES";
    public static final String EXTRA_POLL_FREQUENCY = "GPSPollFrequency";
    public static final String EXTRA_BATCH_SIZE = "GPSBatchSize";

    private static final String TAG = "LocationTrackerService";
    private static final String CHANNEL_ID = "com.renvaro.location";
    private static final int NOTIFICATION_ID = 100060;
    private static final int DEFAULT_POLL_FREQUENCY_SECONDS = 60;
    private static final int DEFAULT_BATCH_SIZE = 10;

    private final List<Location> batch = new ArrayList<>();
    private int pollFrequencySeconds = DEFAULT_POLL_FREQUENCY_SECONDS;
    private int batchSize = DEFAULT_BATCH_SIZE;
    private boolean receiverRegistered = false;
    private boolean updatesRequested = false;

    private final BroadcastReceiver attributesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyAttributes(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ACTION_UPDATE_ATTRIBUTES);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(attributesReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(attributesReceiver, filter);
        }
        receiverRegistered = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground();
        applyAttributes(intent);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopLocationUpdates();
        flushBatch();
        if (receiverRegistered) {
            unregisterReceiver(attributesReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (batch) {
            batch.add(location);
            if (batch.size() >= batchSize) {
                flushBatch();
            }
        }
    }

    /**
     * Takes the poll frequency and batch size from the intent and requests updates again at the
     * new frequency.
     */
    private void applyAttributes(Intent intent) {
        if (intent != null) {
            pollFrequencySeconds = Integer.parseInt(intent.getStringExtra(EXTRA_POLL_FREQUENCY));
            batchSize = Integer.parseInt(intent.getStringExtra(EXTRA_BATCH_SIZE));
        }
        requestLocationUpdates();
    }

    private void requestLocationUpdates() {
        stopLocationUpdates();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            EventLog.addLogEntry(TAG, LogSeverity.Warning, "Location permission not granted; not tracking location");
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            locationManager.requestLocationUpdates(provider, pollFrequencySeconds * 1000L, 0f, this, Looper.getMainLooper());
            updatesRequested = true;
            EventLog.addLogEntry(TAG, LogSeverity.Information, String.format(Locale.US,
                    "Tracking location from %1$s every %2$d s, logged in batches of %3$d", provider, pollFrequencySeconds, batchSize));
        } catch (SecurityException | IllegalArgumentException e) {
            EventLog.logException(TAG, LogSeverity.Warning, e, "Unable to request location updates");
        }
    }

    private void stopLocationUpdates() {
        if (updatesRequested) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
            updatesRequested = false;
        }
    }

    private void flushBatch() {
        synchronized (batch) {
            if (batch.isEmpty()) {
                return;
            }
            StringBuilder entry = new StringBuilder("Locations:");
            for (Location location : batch) {
                entry.append(String.format(Locale.US, " [%1$tFT%1$tT %2$.6f,%3$.6f ±%4$.0fm]",
                        location.getTime(), location.getLatitude(), location.getLongitude(), location.getAccuracy()));
            }
            batch.clear();
            EventLog.addLogEntry(TAG, LogSeverity.Information, entry.toString());
        }
    }

    private void startInForeground() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.location_tracker_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.location_tracker_notification_title))
                .setContentText(getString(R.string.location_tracker_notification_text))
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }
}
