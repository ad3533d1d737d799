// Stand-in for androidx.biometric.BiometricManager (obfuscated name r_2): the fields the app sets
// and the fingerprint check it calls.
package androidx.biometric;

import host.BiometricHost;

public final class r_2 {
    /** Injector (a BiometricHost). */
    public Object a;
    /** Platform android.hardware.biometrics.BiometricManager, or null. */
    public Object b;
    /** Fingerprint manager (a BiometricHost), or null. */
    public BiometricHost c;

    /**
     * canAuthenticateWithFingerprint: 0 success, 1 hardware unavailable, 11 none enrolled, 12 no
     * hardware.
     */
    public int c() {
        if (c == null) {
            return 1;
        }
        if (!c.isHardwareDetected()) {
            return 12;
        }
        if (!c.hasEnrolledFingerprints()) {
            return 11;
        }
        return 0;
    }
}
