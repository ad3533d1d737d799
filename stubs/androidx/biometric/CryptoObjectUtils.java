// Stand-in for androidx.biometric.CryptoObjectUtils: only its Api23Impl, the key generation calls,
// handed on to the framework.
package androidx.biometric;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.KeyGenerator;

public final class CryptoObjectUtils {
    private CryptoObjectUtils() {
    }

    public static final class Api23Impl {
        private Api23Impl() {
        }

        public static KeyGenParameterSpec buildKeyGenParameterSpec(KeyGenParameterSpec.Builder builder) {
            return builder.build();
        }

        public static KeyGenParameterSpec.Builder createKeyGenParameterSpecBuilder(String keyName, int purposes) {
            return new KeyGenParameterSpec.Builder(keyName, purposes);
        }

        public static void initKeyGenerator(KeyGenerator keyGenerator, KeyGenParameterSpec spec)
                throws InvalidAlgorithmParameterException {
            keyGenerator.init(spec);
        }

        public static void setBlockModeCBC(KeyGenParameterSpec.Builder builder) {
            builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
        }

        public static void setEncryptionPaddingPKCS7(KeyGenParameterSpec.Builder builder) {
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
        }
    }
}
