// Stand-in for androidx.biometric.BiometricPrompt.PromptInfo (obfuscated name u_2): the fields
// the app sets.
package androidx.biometric;

public final class u_2 {
    /** Title. */
    public CharSequence a;
    /** Subtitle. */
    public CharSequence b;
    /** Description. */
    public CharSequence c;
    /** Negative button text. */
    public CharSequence d;
    /** Confirmation required. */
    public boolean e;
    /** Device credential allowed (legacy flag). */
    public boolean f;
    /** Allowed authenticators (BiometricManager.Authenticators bits). */
    public int g;
}
