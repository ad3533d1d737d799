/*
 * Computes message digests over a byte array or a whole stream with one shared MessageDigest. Both
 * methods lock on that digest, then reset it and read it out in one block. Callers on different
 * threads that share this object therefore never mix their input.
 */
package com.renvaro.common;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Digests bytes or a stream with the given MessageDigest; MD5Hash is its MD5 form.
 */
public class Hash {
    private final MessageDigest _digest;

    public Hash(MessageDigest digest) {
        _digest = digest;
    }

    public byte[] computeHash(byte[] data) {
        synchronized (_digest) {
            _digest.reset();
            return _digest.digest(data);
        }
    }

    /**
     * Reads the stream to its end (without closing it) and returns its digest.
     */
    public byte[] computeHash(InputStream stream) throws IOException {
        synchronized (_digest) {
            // The reset clears anything left by an earlier stream call whose read threw partway
            // through the loop.
            _digest.reset();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                _digest.update(buffer, 0, read);
            }
            return _digest.digest();
        }
    }
}
