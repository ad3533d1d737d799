/*
 * Compresses and decompresses GZIP data between byte arrays, files and in-memory streams. Every
 * public method opens its own streams in try-with-resources and hands them to copy. copy moves
 * bytes in 64 KB chunks until end of stream and closes nothing itself, so the try blocks close
 * both ends.
 */
package com.renvaro.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of byte arrays and files.
 */
public final class GZip {
    private static final int BUFFER_SIZE = 64 * 1024;

    private GZip() {
    }

    public static byte[] decompress(byte[] compressed) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Input that is malformed or not GZIP fails with an IOException, either here or while
        // copying, and nothing is returned.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            copy(in, out);
        }
        return out.toByteArray();
    }

    /**
     * Decompresses the GZIP file into the target file, replacing it.
     */
    public static void decompressToFile(File compressedFile, File targetFile) throws IOException {
        // A bad GZIP header fails before the target is opened, but corruption further into the
        // data leaves the target partly written.
        try (InputStream in = new GZIPInputStream(new FileInputStream(compressedFile));
             OutputStream out = new FileOutputStream(targetFile, false)) {
            copy(in, out);
        }
    }

    /**
     * The file's content compressed, in memory.
     */
    public static ByteArrayOutputStream compressFile(File file) throws IOException {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new GZIPOutputStream(target)) {
            copy(in, out);
        }
        // Returned only after the try block has closed the GZIPOutputStream, which writes the GZIP
        // trailer into target; reading target inside the block would give incomplete data.
        return target;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
