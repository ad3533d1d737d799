// Stand-in for androidx.biometric.BiometricViewModel (obfuscated name y_2): the fields the app
// and BiometricFragment use; one instance per activity through f.f_2.
package androidx.biometric;

public final class y_2 {
    /** Client callback. */
    public s_2 d;
    /** Prompt info. */
    public u_2 e;
    /** Crypto object, or null. */
    public com.google.firebase.messaging.u_2 f;
    /** Negative button text override (device credential button). */
    public CharSequence j;
    /** Awaiting a result. */
    public boolean m;
    /** Delaying the prompt. */
    public boolean o;
}
