// Stand-in for Firebase Crashlytics' entry point: only the members the app calls. Plain: a report
// goes to the device log while collection is enabled.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /** The collection settings. */
    public final CrashlyticsCore core = new CrashlyticsCore();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Reports a non-fatal exception, when collection is enabled. */
    public void recordException(Throwable throwable) {
        if (throwable != null && core.isCrashlyticsCollectionEnabled()) {
            // Only logged here; the real one saves the report to disk and sends it at a later
            // launch.
            Log.e("FirebaseCrashlytics", "Non-fatal exception reported", throwable);
        }
    }
}
