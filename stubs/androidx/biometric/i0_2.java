// Stand-in for androidx.biometric.PackageUtils (obfuscated name i0_2).
package androidx.biometric;

import android.content.pm.PackageManager;

public final class i0_2 {
    private i0_2() {
    }

    /** Whether the device has fingerprint hardware. */
    public static boolean a(PackageManager packageManager) {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }
}
