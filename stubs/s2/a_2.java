// Stand-in for androidx.biometric.AuthenticatorUtils (obfuscated name s2.a_2).
package s2;

import android.hardware.biometrics.BiometricManager.Authenticators;
import android.os.Build;

public final class a_2 {
    private a_2() {
    }

    /** isDeviceCredentialAllowed. */
    public static boolean r(int authenticators) {
        return (authenticators & Authenticators.DEVICE_CREDENTIAL) != 0;
    }

    /** isSupportedCombination: whether the platform accepts this set of authenticators. */
    public static boolean t(int authenticators) {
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
