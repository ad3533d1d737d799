// Stand-in for androidx.biometric.KeyguardUtils (obfuscated name h0_2).
package androidx.biometric;

import android.app.KeyguardManager;
import android.content.Context;

public final class h0_2 {
    private h0_2() {
    }

    /** The keyguard manager, or null. */
    public static KeyguardManager a(Context context) {
        return context.getSystemService(KeyguardManager.class);
    }

    /** Whether a PIN, pattern or password is set. */
    public static boolean b(KeyguardManager keyguardManager) {
        return keyguardManager.isDeviceSecure();
    }
}
