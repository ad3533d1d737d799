// Stand-in for androidx.biometric.BiometricPrompt: only the error codes and nested types the app uses.
package androidx.biometric;

import javax.crypto.Cipher;

public final class BiometricPrompt {
    public static final int ERROR_HW_UNAVAILABLE = 1;
    public static final int ERROR_USER_CANCELED = 10;
    public static final int ERROR_NO_BIOMETRICS = 11;
    public static final int ERROR_HW_NOT_PRESENT = 12;
    public static final int ERROR_NO_DEVICE_CREDENTIAL = 14;
    public static final int ERROR_SECURITY_UPDATE_REQUIRED = 15;

    private BiometricPrompt() {
    }

    public abstract static class AuthenticationCallback {
        /**
         * Abstract here, so subclasses must implement both; androidx gives these, and
         * onAuthenticationFailed, empty default bodies.
         */
        public abstract void onAuthenticationError(int errorCode, CharSequence errString);

        public abstract void onAuthenticationSucceeded(AuthenticationResult result);
    }

    /** Carries the crypto object the prompt was given. */
    public static final class AuthenticationResult {
        /**
         * No getter here, unlike androidx's getCryptoObject and getAuthenticationType.
         */
        private final CryptoObject mCryptoObject;

        public AuthenticationResult(CryptoObject cryptoObject) {
            this.mCryptoObject = cryptoObject;
        }
    }

    /** A crypto object built from a cipher. */
    public static final class CryptoObject {
        private final Cipher mCipher;

        public CryptoObject(Cipher cipher) {
            this.mCipher = cipher;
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
