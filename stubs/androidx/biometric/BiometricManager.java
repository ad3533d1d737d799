// Stand-in for androidx.biometric.BiometricManager: the fields the app sets, the fingerprint check
// it calls, and the platform calls of its Api29Impl and Api30Impl.
package androidx.biometric;

import android.content.Context;

public final class BiometricManager {
    /** The injector (a BiometricHost). */
    public BiometricHost mInjector;
    /** The platform biometric manager, or null. */
    public android.hardware.biometrics.BiometricManager mBiometricManager;
    /** The fingerprint manager (a BiometricHost), or null. */
    public BiometricHost mFingerprintManager;

    /** 0 success, 1 hardware unavailable, 11 none enrolled, 12 no hardware. */
    public int canAuthenticateWithFingerprint() {
        if (mFingerprintManager == null) {
            return 1;
        }
        if (!mFingerprintManager.isHardwareDetected()) {
            return 12;
        }
        if (!mFingerprintManager.hasEnrolledFingerprints()) {
            return 11;
        }
        return 0;
    }

    public static final class Api29Impl {
        private Api29Impl() {
        }

        public static android.hardware.biometrics.BiometricManager create(Context context) {
            return context.getSystemService(android.hardware.biometrics.BiometricManager.class);
        }

        @SuppressWarnings("deprecation")
        public static int canAuthenticate(android.hardware.biometrics.BiometricManager biometricManager) {
            return biometricManager.canAuthenticate();
        }
    }

    public static final class Api30Impl {
        private Api30Impl() {
        }

        public static int canAuthenticate(android.hardware.biometrics.BiometricManager biometricManager,
                int authenticators) {
            return biometricManager.canAuthenticate(authenticators);
        }
    }
}
