// Stand-in for androidx.biometric's BiometricManager.DefaultInjector and androidx.core's
// FingerprintManagerCompat, one class after R8 merged them (so named here for both roles): the
// context they hold, and the fingerprint checks over the framework FingerprintManager.
package androidx.biometric;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

@SuppressWarnings("deprecation")
public final class BiometricHost {
    public final Context context;

    /** The injector role; kind is the merged-class selector and does not change behaviour. */
    public BiometricHost(Context context, int kind) {
        this.context = context;
    }

    /** The fingerprint manager role. */
    public BiometricHost(Context context) {
        this.context = context;
    }

    private FingerprintManager fingerprintManager() {
        PackageManager pm = context.getPackageManager();
        if (pm == null || !pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            return null;
        }
        return context.getSystemService(FingerprintManager.class);
    }

    public boolean isHardwareDetected() {
        FingerprintManager manager = fingerprintManager();
        return manager != null && manager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        FingerprintManager manager = fingerprintManager();
        return manager != null && manager.hasEnrolledFingerprints();
    }
}
