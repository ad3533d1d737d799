// Stand-in for androidx.biometric.BiometricManager.Api30Impl (obfuscated name q_2).
package androidx.biometric;

import android.hardware.biometrics.BiometricManager;

public final class q_2 {
    private q_2() {
    }

    public static int a(BiometricManager biometricManager, int authenticators) {
        return biometricManager.canAuthenticate(authenticators);
    }
}
