/*
 * Static file helpers built on java.io and java.nio.file. copy and delete recurse through
 * directories, and the text methods always use UTF-8.
 */
package com.renvaro.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers. Text is read and written as UTF-8.
 */
public final class FileUtility {
    private FileUtility() {
    }

    /**
     * The file's name without its last extension: "id.ver.htmlform" gives "id.ver".
     */
    public static String getNameWithoutExtension(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        // A leading dot or no dot keeps the whole name: ".nomedia" and "notes" are returned
        // unchanged.
        return index <= 0 ? name : name.substring(0, index);
    }

    public static String readAllText(File file) throws IOException {
        // Bytes that are not valid UTF-8 become replacement characters instead of throwing.
        return new String(readAllBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the file's content with the text.
     */
    public static void writeAllText(File file, String text) throws IOException {
        // Opened without append, so earlier content is cut off before writing.
        try (OutputStream out = new FileOutputStream(file, false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static byte[] readAllBytes(File file) throws IOException {
        // Reads the whole file into memory in one call.
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Copies a file over the target, creating the target's parent directories. A directory is
     * copied with all it holds.
     */
    public static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            // An existing target directory is reused, so files already there that are not in the
            // source stay.
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Unable to create directory " + target);
            }
            // A directory that cannot be listed is copied as empty, with no error.
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Each child keeps its name under the target, so the tree structure is kept.
                    copy(child, new File(target, child.getName()));
                }
            }
            return;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create directory " + parent);
        }
        // Copies in 64 KB chunks, so large files are not held in memory all at once.
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target, false)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Deletes a file, or a directory (with its content when recursive is true). A missing file
     * is not an error.
     */
    public static void delete(File file, boolean recursive) throws IOException {
        if (!file.exists()) {
            return;
        }
        // Without recursive, a directory that is not empty fails to delete and throws IOException.
        if (recursive && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children go first because only an empty directory can be deleted.
                    delete(child, true);
                }
            }
        }
        // Any delete that fails, even deep in the tree, throws, and files already deleted stay
        // deleted.
        if (!file.delete()) {
            throw new IOException("Unable to delete " + file);
        }
    }
}
