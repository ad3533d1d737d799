// Stand-in for androidx.biometric.BiometricManager.Api29Impl (obfuscated name p_2).
package androidx.biometric;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;

public final class p_2 {
    private p_2() {
    }

    @SuppressWarnings("deprecation")
    public static int a(BiometricManager biometricManager) {
        return biometricManager.canAuthenticate();
    }

    public static BiometricManager b(Context context) {
        return context.getSystemService(BiometricManager.class);
    }
}
