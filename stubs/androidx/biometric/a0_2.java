// Stand-in for androidx.biometric.CryptoObjectUtils.Api23Impl (obfuscated name a0_2): the key
// generation calls, handed on to the framework.
package androidx.biometric;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.KeyGenerator;

public final class a0_2 {
    private a0_2() {
    }

    public static KeyGenParameterSpec a(KeyGenParameterSpec.Builder builder) {
        return builder.build();
    }

    public static KeyGenParameterSpec.Builder b(String keyName, int purposes) {
        return new KeyGenParameterSpec.Builder(keyName, purposes);
    }

    public static void c(KeyGenerator keyGenerator, KeyGenParameterSpec spec)
            throws InvalidAlgorithmParameterException {
        keyGenerator.init(spec);
    }

    /** Block mode CBC. */
    public static void d(KeyGenParameterSpec.Builder builder) {
        builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
    }

    /** Padding PKCS7. */
    public static void e(KeyGenParameterSpec.Builder builder) {
        builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
    }
}
