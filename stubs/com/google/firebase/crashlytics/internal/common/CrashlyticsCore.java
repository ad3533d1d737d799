// Stand-in for Firebase Crashlytics' CrashlyticsCore: the collection switch the app sets.
package com.google.firebase.crashlytics.internal.common;

public final class CrashlyticsCore {
    private volatile boolean _enabled = true;

    public void setCrashlyticsCollectionEnabled(Boolean enabled) {
        // Null throws here; the real one reverts to the manifest setting.
        _enabled = enabled;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return _enabled;
    }
}
