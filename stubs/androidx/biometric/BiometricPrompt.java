// Stand-in for androidx.biometric.BiometricPrompt: only the nested types the app uses.
package androidx.biometric;

import javax.crypto.Cipher;

public final class BiometricPrompt {
    private BiometricPrompt() {
    }

    public abstract static class AuthenticationCallback {
        public abstract void onAuthenticationError(int errorCode, CharSequence errString);

        public abstract void onAuthenticationSucceeded(AuthenticationResult result);
    }

    /** Carries the crypto object the prompt was given. */
    public static final class AuthenticationResult {
        private final CryptoObject mCryptoObject;

        public AuthenticationResult(CryptoObject cryptoObject) {
            this.mCryptoObject = cryptoObject;
        }

        /** The crypto object, or null. */
        public CryptoObject getCryptoObject() {
            return mCryptoObject;
        }
    }

    /** A crypto object built from a cipher. */
    public static final class CryptoObject {
        private final Cipher mCipher;

        public CryptoObject(Cipher cipher) {
            this.mCipher = cipher;
        }

        public Cipher getCipher() {
            return mCipher;
        }
    }

    /** The fields the app sets. */
    public static final class PromptInfo {
        public CharSequence mTitle;
        public CharSequence mSubtitle;
        public CharSequence mDescription;
        public CharSequence mNegativeButtonText;
        public boolean mIsConfirmationRequired;
        /** The legacy flag. */
        public boolean mIsDeviceCredentialAllowed;
        /** BiometricManager.Authenticators bits. */
        public int mAllowedAuthenticators;
    }
}
