// Stand-in for androidx.biometric.BiometricPrompt.AuthenticationResult (obfuscated name t_2):
// carries the crypto object the prompt was given.
package androidx.biometric;

public final class t_2 {
    /** The crypto object, or null. */
    public final com.google.firebase.messaging.u_2 a;

    public t_2(com.google.firebase.messaging.u_2 cryptoObject) {
        this.a = cryptoObject;
    }
}
