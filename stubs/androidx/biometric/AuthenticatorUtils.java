// Stand-in for androidx.biometric.AuthenticatorUtils.
package androidx.biometric;

import android.hardware.biometrics.BiometricManager.Authenticators;
import android.os.Build;

public final class AuthenticatorUtils {
    private AuthenticatorUtils() {
    }

    public static boolean isDeviceCredentialAllowed(int authenticators) {
        return (authenticators & Authenticators.DEVICE_CREDENTIAL) != 0;
    }

    /** Whether the platform accepts this set of authenticators. */
    public static boolean isSupportedCombination(int authenticators) {
        switch (authenticators) {
            case Authenticators.BIOMETRIC_STRONG:
            case Authenticators.BIOMETRIC_WEAK:
            case Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL:
                return true;
            case Authenticators.BIOMETRIC_STRONG | Authenticators.DEVICE_CREDENTIAL:
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.P || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
            case Authenticators.DEVICE_CREDENTIAL:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
            default:
                return authenticators == 0;
        }
    }
}
