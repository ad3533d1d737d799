// Stand-in for androidx.biometric.BiometricPrompt.AuthenticationCallback (obfuscated name s_2).
package androidx.biometric;

public abstract class s_2 {
    public abstract void onAuthenticationError(int errorCode, CharSequence errString);

    public abstract void onAuthenticationSucceeded(t_2 result);
}
