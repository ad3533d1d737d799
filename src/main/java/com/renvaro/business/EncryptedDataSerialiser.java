package com.renvaro.business;

import android.util.Base64;

import com.renvaro.business.auth.EncryptionUtils;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.auth.NewUserCredentials;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Saves text to a file encrypted with the current user's data key, and loads it back.
 * <p>
 * A file holds one line: {@code RVENC1:<transformation>:<base64 IV>:<base64 cipher text>}, so it
 * never starts with '{' (files that do are plain JSON written without encryption, and load returns
 * them as they are). The IV is the random one the encrypting cipher chose, and the transformation is
 * the one to decrypt with, so files written with other modes stay readable.
 * <p>
 * Failures (nobody logged in, no data key, damaged file, I/O) are thrown as unchecked exceptions.
 */
public final class EncryptedDataSerialiser {

    private static final String FORMAT_PREFIX = "RVENC1:";
    private static final String NO_IV = "-";

    private EncryptedDataSerialiser() {
    }

    /**
     * Reads and decrypts the file.
     */
    public static String load(File file) {
        String content;
        try {
            content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + file, e);
        }
        if (content.startsWith("{")) {
            return content;
        }
        if (!content.startsWith(FORMAT_PREFIX)) {
            throw new IllegalStateException("Not an encrypted data file: " + file);
        }
        String[] parts = content.substring(FORMAT_PREFIX.length()).split(":", -1);
        if (parts.length != 3) {
            throw new IllegalStateException("Damaged encrypted data file: " + file);
        }
        try {
            byte[] iv = NO_IV.equals(parts[1]) ? null : Base64.decode(parts[1], Base64.DEFAULT);
            byte[] cipherText = Base64.decode(parts[2], Base64.DEFAULT);
            Cipher decryptor = getCredentials().getDataDecryptor(EncryptionUtils.withIv(parts[0], iv));
            return new String(decryptor.doFinal(cipherText), StandardCharsets.UTF_8);
        } catch (EncryptionUnavailableException | GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Unable to decrypt " + file, e);
        }
    }

    /**
     * Encrypts the text and writes it to the file, replacing what was there. The new content is
     * written to a temporary file first, so a failure leaves the old file intact.
     */
    public static void save(String data, File file) {
        String content;
        try {
            Cipher encryptor = getCredentials().getDataEncryptor();
            byte[] cipherText = encryptor.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] iv = encryptor.getIV();
            content = FORMAT_PREFIX + encryptor.getAlgorithm()
                    + ":" + (iv == null ? NO_IV : Base64.encodeToString(iv, Base64.NO_WRAP))
                    + ":" + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        } catch (EncryptionUnavailableException | GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt data for " + file, e);
        }

        File directory = file.getAbsoluteFile().getParentFile();
        File temporary = new File(directory, file.getName() + ".tmp");
        try {
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IOException("Unable to create directory " + directory);
            }
            Files.write(temporary.toPath(), content.getBytes(StandardCharsets.UTF_8));
            if (!temporary.renameTo(file)) {
                throw new IOException("Unable to replace " + file);
            }
        } catch (IOException e) {
            temporary.delete();
            throw new UncheckedIOException("Unable to write " + file, e);
        }
    }

    private static NewUserCredentials getCredentials() {
        NewAuthenticator authenticator = NewAuthenticator.getInstance();
        NewUserCredentials credentials = authenticator == null ? null : authenticator.getCurrentCredentials();
        if (credentials == null) {
            throw new IllegalStateException("No user is logged in, so there is no data key");
        }
        return credentials;
    }
}
