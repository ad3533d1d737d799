/*
 * Turns the execute file written by a reference update into file system changes, reading one line
 * at a time and dispatching on its first field. Lines are produced through writeInstruction and
 * applied by run, with one FileUpdater per execute file. cancel may be called from another thread
 * and takes effect between lines, and close ends the object's use.
 */
package com.renvaro.business.referenceupdate;

import com.renvaro.common.FileUtility;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Applies the execute file of a reference update: one instruction a line, a verb and its paths
 * separated by tabs. Move puts a downloaded file in place, Copy makes a working copy, Delete
 * removes a file or folder, Extract unpacks a zip archive into a folder. Each instruction can be
 * applied again after an interruption, so a run can be repeated until it completes.
 */
public class FileUpdater implements Closeable {
    static final String Move = "Move";
    static final String Copy = "Copy";
    static final String Delete = "Delete";
    static final String Extract = "Extract";

    private static final String TAG = "ReferenceUpdate.FileUpdater";

    private final File _executeFile;
    /**
     * Volatile because cancel is expected from a thread other than the one inside run.
     */
    private volatile boolean _cancelled;
    private boolean _closed;
    private BufferedReader _reader;

    public FileUpdater(File executeFile) {
        _executeFile = executeFile;
    }

    /**
     * Writes one instruction line.
     */
    static void writeInstruction(Writer writer, String verb, File... paths) throws IOException {
        StringBuilder line = new StringBuilder(verb);
        for (File path : paths) {
            // Absolute paths keep each line independent of the current directory; for example,
            // Move with two paths gives "Move", a tab, "/a/x.v2", a tab, "/b/x" and a newline.
            line.append('\t').append(path.getAbsolutePath());
        }
        writer.write(line.append('\n').toString());
    }

    /**
     * Applies the instructions in order. Returns false when cancelled before the end; the execute
     * file is deleted once every instruction has been applied.
     */
    public boolean run() throws IOException {
        if (_closed) {
            throw new IllegalStateException("The FileUpdater has been closed");
        }
        // Kept in a field so that close can release it while a run is in progress.
        _reader = new BufferedReader(new FileReader(_executeFile));
        try {
            String line;
            while ((line = _reader.readLine()) != null) {
                // Checked before each line, so the instruction in progress always finishes, and
                // the remaining lines and the execute file stay on disk.
                if (_cancelled) {
                    EventLog.addLogEntry(TAG, LogSeverity.Information, "Reference Update :: update cancelled");
                    return false;
                }
                // Blank lines, such as a trailing one, are skipped rather than treated as an
                // unknown verb.
                if (!line.trim().isEmpty()) {
                    apply(line.split("\t"));
                }
            }
        } finally {
            _reader.close();
            _reader = null;
        }
        // Reached only when every line has been applied; an exception from any instruction skips
        // this and leaves the file in place.
        _executeFile.delete();
        return true;
    }

    private void apply(String[] parts) throws IOException {
        String verb = parts[0];
        EventLog.addLogEntry(TAG, LogSeverity.Trace, "Reference Update :: " + String.join(" ", parts));
        switch (verb) {
            case Move:
                move(new File(parts[1]), new File(parts[2]));
                break;
            case Copy:
                File target = new File(parts[2]);
                // The working directory may not exist yet on a first update.
                target.getParentFile().mkdirs();
                FileUtility.copy(new File(parts[1]), target);
                break;
            case Delete:
                FileUtility.delete(new File(parts[1]), true);
                break;
            case Extract:
                extract(new File(parts[1]), new File(parts[2]));
                break;
            default:
                // An unknown verb stops the run and leaves the execute file in place.
                throw new IOException("Unknown reference update instruction: " + verb);
        }
    }

    /**
     * A source that is gone while the target exists means the move was done by an earlier run.
     */
    private static void move(File source, File target) throws IOException {
        // Makes a repeated Move a no-op once it has been done; if neither file exists, the
        // download is lost and the run fails.
        if (!source.exists()) {
            if (target.exists()) {
                return;
            }
            throw new IOException("The downloaded file " + source + " is missing");
        }
        target.getParentFile().mkdirs();
        // Removing the old target first lets renameTo replace it on platforms where renaming onto
        // an existing file fails.
        if (target.exists()) {
            target.delete();
        }
        // renameTo can fail, for example across file systems, so the fallback copies the file and
        // then removes the source.
        if (!source.renameTo(target)) {
            FileUtility.copy(source, target);
            source.delete();
        }
    }

    private static void extract(File archive, File directory) throws IOException {
        // Clearing the folder first means files dropped from a newer archive do not linger, and a
        // repeated Extract starts from scratch.
        FileUtility.delete(directory, true);
        directory.mkdirs();
        // The trailing separator stops a sibling such as "WD7x" from passing the prefix test for
        // "WD7".
        String root = directory.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(directory, entry.getName());
                // Canonical paths resolve ".." parts, so an entry named "../x" under /w/WD7
                // becomes /w/x and is refused.
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("The archive entry " + entry.getName() + " lies outside " + directory);
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Archives need not list directory entries before the files inside them.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int read;
                    // read returns -1 at the end of the current entry, not at the end of the whole
                    // archive.
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    /**
     * Stops the run before its next instruction.
     */
    public void cancel() {
        _cancelled = true;
    }

    public boolean getCancelled() {
        return _cancelled;
    }

    @Override
    public void close() {
        _closed = true;
        // Releases the file handle even if run is still in progress; its next read then fails.
        if (_reader != null) {
            try {
                _reader.close();
            } catch (IOException e) {
                // Nothing more to release
            }
        }
    }
}
