/*
 * Creates initialised JCE ciphers from a raw key and a transformation string that may carry an IV.
 * createCipher strips and decodes the IV part, fits the key to an AES size, then picks the init
 * call by block mode: no parameters for ECB, a GCMParameterSpec for GCM, an IvParameterSpec for
 * other modes. Callers that encrypt must read cipher.getIV() and pass it back through withIv to
 * decrypt.
 */
package com.renvaro.business.auth;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds ciphers over the user's data key.
 * <p>
 * The transformation is a JCE transformation ("AES/GCM/NoPadding"), optionally followed by the IV
 * the data was encrypted with: "AES/GCM/NoPadding;iv=&lt;base64&gt;" (see {@link #withIv}). An
 * encrypting cipher with no IV given gets a fresh random one, which {@link Cipher#getIV()} returns
 * and which has to be stored with the data; a decrypting cipher for a mode that uses an IV needs it.
 * An IV is never derived from the key, so no two encryptions share one.
 */
public final class EncryptionUtils {

    /**
     * Separator between the JCE transformation and the Base64 IV; JCE never sees it, as
     * createCipher cuts it off before Cipher.getInstance.
     */
    private static final String IV_PARAMETER = ";iv=";
    /**
     * 12 bytes, the 96-bit IV size recommended for GCM.
     */
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptionUtils() {
    }

    /**
     * Gets the transformation string carrying the given IV, for createCipher.
     */
    public static String withIv(String transformation, byte[] iv) {
        // NO_WRAP keeps line breaks out of the transformation string; a null IV leaves the
        // transformation unchanged.
        return iv == null ? transformation : transformation + IV_PARAMETER + Base64.encodeToString(iv, Base64.NO_WRAP);
    }

    /**
     * Creates a cipher initialised with the key for the given mode (Cipher.ENCRYPT_MODE or
     * Cipher.DECRYPT_MODE). A key that is not 16, 24 or 32 bytes long is hashed with SHA-256 to
     * give a 256-bit key.
     */
    public static Cipher createCipher(byte[] key, int mode, String transformation)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        if (key == null || key.length == 0) {
            throw new InvalidKeyException("No key");
        }
        if (transformation == null) {
            throw new NoSuchAlgorithmException("No transformation");
        }

        String baseTransformation = transformation;
        byte[] iv = null;
        // For a transformation of the form AES/GCM/NoPadding;iv=..., the base part is everything
        // before ";iv=" and the text after it is decoded as the IV.
        int ivAt = transformation.indexOf(IV_PARAMETER);
        if (ivAt >= 0) {
            baseTransformation = transformation.substring(0, ivAt);
            try {
                iv = Base64.decode(transformation.substring(ivAt + IV_PARAMETER.length()), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                throw new InvalidAlgorithmParameterException("Malformed IV in transformation", e);
            }
        }

        String[] parts = baseTransformation.split("/");
        String algorithm = parts[0];
        // A bare algorithm such as "AES" is treated as ECB here; the mode name is upper-cased so
        // "gcm" matches too.
        String blockMode = parts.length > 1 ? parts[1].toUpperCase() : "ECB";

        Cipher cipher = Cipher.getInstance(baseTransformation);
        SecretKeySpec keySpec = new SecretKeySpec(toCipherKey(key), algorithm);
        // WRAP_MODE counts as encrypting and UNWRAP_MODE as decrypting, which decides whether a
        // missing IV is generated or is an error.
        boolean encrypting = mode == Cipher.ENCRYPT_MODE || mode == Cipher.WRAP_MODE;

        if (blockMode.equals("ECB") || blockMode.equals("NONE")) {
            // ECB and NONE take no parameters, so an IV carried in the transformation is ignored.
            cipher.init(mode, keySpec);
        } else if (blockMode.equals("GCM")) {
            if (iv == null) {
                if (!encrypting) {
                    throw new InvalidAlgorithmParameterException("Decrypting " + baseTransformation + " needs the IV the data was encrypted with");
                }
                iv = randomBytes(GCM_IV_LENGTH);
            }
            cipher.init(mode, keySpec, new GCMParameterSpec(GCM_TAG_BITS, iv));
        } else {
            if (iv == null) {
                if (!encrypting) {
                    throw new InvalidAlgorithmParameterException("Decrypting " + baseTransformation + " needs the IV the data was encrypted with");
                }
                // Other modes such as CBC get an IV of one block, 16 bytes for AES.
                iv = randomBytes(cipher.getBlockSize());
            }
            cipher.init(mode, keySpec, new IvParameterSpec(iv));
        }
        return cipher;
    }

    private static byte[] toCipherKey(byte[] key) throws NoSuchAlgorithmException {
        // Keys of AES sizes are used as given; any other length is hashed, e.g. a 20-byte key
        // becomes a 32-byte SHA-256 digest, while a 16-byte key stays 16 bytes and selects
        // AES-128.
        if (key.length == 16 || key.length == 24 || key.length == 32) {
            return key;
        }
        return MessageDigest.getInstance("SHA-256").digest(key);
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
