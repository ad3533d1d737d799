/*
 * Per-run settings handed to every download. The constructor makes sure the download folder
 * exists. The verifyHash methods let a download compare received data with the manifest's
 * checksum, from either a stream or a byte array.
 */
package com.renvaro.business.referenceupdate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * What the downloads of one reference update run share: where files are downloaded to, whether
 * archives may be taken, and the checksum test (hex MD5 of the uncompressed bytes).
 */
public class ReferenceUpdateRetrievalState {
    private final File _downloadDirectory;
    private final boolean _archivesSupported;

    public ReferenceUpdateRetrievalState(File downloadDirectory, boolean archivesSupported) {
        _downloadDirectory = downloadDirectory;
        _archivesSupported = archivesSupported;
        // Created up front so downloads can write into it without checking first.
        if (!_downloadDirectory.exists()) {
            _downloadDirectory.mkdirs();
        }
    }

    /**
     * Where items are downloaded before the FileUpdater moves them into place.
     */
    public File getDownloadDirectory() {
        return _downloadDirectory;
    }

    public boolean getArchivesSupported() {
        return _archivesSupported;
    }

    /**
     * True when the MD5 of the rest of the stream matches the checksum, in either letter case.
     */
    public boolean verifyHash(InputStream stream, String checksum) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        int read;
        // Reads to the end of the stream without closing it, so the caller keeps ownership of the
        // stream.
        while ((read = stream.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        return matches(digest.digest(), checksum);
    }

    public boolean verifyHash(byte[] data, String checksum) throws IOException, NoSuchAlgorithmException {
        return matches(MessageDigest.getInstance("MD5").digest(data), checksum);
    }

    private static boolean matches(byte[] hash, String checksum) {
        // With no checksum there is nothing to compare against, which counts as a mismatch.
        if (checksum == null) {
            return false;
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking with 0xff keeps a negative byte to two digits, so -1 gives "ff"; an MD5
            // yields 32 hex characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        // Trimming tolerates whitespace around the checksum text.
        return hex.toString().equalsIgnoreCase(checksum.trim());
    }
}
