// Stand-in for androidx.biometric.BiometricViewModel: the fields the app and BiometricFragment use;
// one instance per activity through androidx.lifecycle.ViewModelProvider.
package androidx.biometric;

public final class BiometricViewModel {
    public BiometricPrompt.AuthenticationCallback mClientCallback;
    public BiometricPrompt.PromptInfo mPromptInfo;
    /** The crypto object, or null. */
    public BiometricPrompt.CryptoObject mCryptoObject;
    /** The device credential button's text. */
    public CharSequence mNegativeButtonTextOverride;
    public boolean mIsAwaitingResult;
    public boolean mIsDelayingPrompt;
}
