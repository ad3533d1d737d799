/*
 * Writes every entry to two places: always to the Android log, and as a line appended to the
 * current log file when a data directory exists. All file work (appending, size checks, rotation
 * and archive access) runs under one static lock, so an entry is never appended while the file is
 * being renamed. writeEntry appends and then rotates once the file passes MAX_LOG_FILE_SIZE.
 * getArchivedLogDirectory rotates on demand so that an upload sees everything written so far, and
 * archiveCurrentLog keeps at most MAX_ARCHIVED_LOG_FILES log files by deleting the oldest.
 */
package com.renvaro.utilities;

import android.util.Log;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.services.logging.LogSeverity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The application log. Each entry goes to android.util.Log and is appended to
 * Logs/current.log under the data directory. When that file grows past a limit, or when the
 * archive is asked for, it is moved into Logs/Archive, which LogUploader uploads and empties.
 * Files attached to entries are listed in Archive/attachments.txt.
 */
public final class EventLog {
    /**
     * Tag used when callers give none or null, and for this class's own error messages.
     */
    private static final String DEFAULT_TAG = "1stTouch";
    private static final String LOG_DIRECTORY_NAME = "Logs";
    private static final String ARCHIVE_DIRECTORY_NAME = "Archive";
    private static final String CURRENT_LOG_FILE_NAME = "current.log";
    private static final String ATTACHMENTS_FILE_NAME = "attachments.txt";
    /**
     * 512 KiB, which is 524288 bytes. It is checked after each append, so the file can exceed it
     * by the size of one entry before being archived.
     */
    private static final long MAX_LOG_FILE_SIZE = 512 * 1024;
    /**
     * Counts every file in the archive except attachments.txt, so any other file kept there also
     * takes up a place.
     */
    private static final int MAX_ARCHIVED_LOG_FILES = 20;

    /**
     * Guards the log file and the archive. The Android log write happens outside it, so logcat
     * output never waits on disk.
     */
    private static final Object _lock = new Object();
    /**
     * Volatile so that a user set on one thread is seen by writers on other threads; writeEntry
     * reads it once per entry.
     */
    private static volatile String _currentUser;

    private EventLog() {
    }

    // ****************************************************************
    // ENTRIES
    // ****************************************************************

    public static void addLogEntry(LogSeverity severity, String message) {
        // Uses the default tag; the message is written as given, with no exception text.
        addLogEntry(DEFAULT_TAG, severity, message);
    }

    public static void addLogEntry(String tag, LogSeverity severity, String message) {
        writeEntry(tag, severity, message);
    }

    public static void logException(Throwable exception) {
        // The overloads without a severity log at Error, those without a tag use the default tag,
        // and all of them end in the four-argument form.
        logException(DEFAULT_TAG, LogSeverity.Error, exception, null);
    }

    public static void logException(Throwable exception, String message) {
        logException(DEFAULT_TAG, LogSeverity.Error, exception, message);
    }

    public static void logException(String tag, Throwable exception) {
        logException(tag, LogSeverity.Error, exception, null);
    }

    public static void logException(String tag, Throwable exception, String message) {
        logException(tag, LogSeverity.Error, exception, message);
    }

    public static void logException(LogSeverity severity, Throwable exception) {
        logException(DEFAULT_TAG, severity, exception, null);
    }

    public static void logException(LogSeverity severity, Throwable exception, String message) {
        logException(DEFAULT_TAG, severity, exception, message);
    }

    public static void logException(String tag, LogSeverity severity, Throwable exception) {
        logException(tag, severity, exception, null);
    }

    /**
     * Logs the message (if any) followed by the exception's stack trace. A null exception logs
     * the message alone.
     */
    public static void logException(String tag, LogSeverity severity, Throwable exception, String message) {
        // For example, message "Sync failed" with an exception gives "Sync failed", a newline,
        // then the trace; with both null, an empty entry is still written.
        StringBuilder text = new StringBuilder();
        if (message != null && !message.isEmpty()) {
            text.append(message);
        }
        if (exception != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            String trace = Log.getStackTraceString(exception);
            // getStackTraceString gives "" for UnknownHostException chains; keep the type then.
            text.append(trace.isEmpty() ? exception.toString() : trace);
        }
        writeEntry(tag, severity, text.toString());
    }

    // ****************************************************************
    // USER
    // ****************************************************************

    /**
     * The qualified name of the signed-in user, recorded with each entry and sent with uploaded
     * logs; null when nobody is signed in.
     */
    public static String getCurrentUser() {
        return _currentUser;
    }

    public static void setCurrentUser(String user) {
        _currentUser = user;
    }

    // ****************************************************************
    // FILES
    // ****************************************************************

    /**
     * Moves the current log file into the archive and returns the archive directory (created if
     * missing), or null when there is no data directory yet.
     */
    public static File getArchivedLogDirectory() {
        // Held across both steps so that no entry can be appended between finding the archive and
        // moving the file. The directory is returned even when there was nothing to move or the
        // rename failed.
        synchronized (_lock) {
            File archive = getArchiveDirectory();
            if (archive == null) {
                return null;
            }
            archiveCurrentLog();
            return archive;
        }
    }

    /**
     * Reads the attachments listed in the given file, one per line; an empty array when the
     * file does not exist.
     */
    public static LogEntryAttachment[] getLogEntryAttachments(File attachmentsFile) throws IOException {
        // Not done under the lock. Each line goes to LogEntryAttachment.fromLine, and lines for
        // which it returns null are dropped. An IOException while reading propagates, and
        // try-with-resources closes the reader.
        List<LogEntryAttachment> result = new ArrayList<>();
        if (attachmentsFile == null || !attachmentsFile.exists()) {
            return new LogEntryAttachment[0];
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(attachmentsFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                LogEntryAttachment attachment = LogEntryAttachment.fromLine(line);
                if (attachment != null) {
                    result.add(attachment);
                }
            }
        }
        return result.toArray(new LogEntryAttachment[0]);
    }

    /**
     * Returns null until the application has a data directory, which makes every caller skip file
     * work. The directory is returned whether or not mkdirs succeeded; a failure shows up later as
     * an IOException when writing.
     */
    private static File getLogDirectory() {
        File dataDirectory = ApplicationBase.getDataDirectory();
        if (dataDirectory == null) {
            return null;
        }
        File directory = new File(dataDirectory, LOG_DIRECTORY_NAME);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Builds on getLogDirectory, so it also creates Logs when needed and is null under the same
     * condition.
     */
    private static File getArchiveDirectory() {
        File logDirectory = getLogDirectory();
        if (logDirectory == null) {
            return null;
        }
        File directory = new File(logDirectory, ARCHIVE_DIRECTORY_NAME);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    private static void writeEntry(String tag, LogSeverity severity, String message) {
        // Nulls are replaced so that both the Android log and the file line always get a tag, a
        // severity and a message: a null severity becomes Information and a null message an empty
        // string.
        if (tag == null) {
            tag = DEFAULT_TAG;
        }
        if (severity == null) {
            severity = LogSeverity.Information;
        }
        if (message == null) {
            message = "";
        }
        // Runs before the lock and before the data directory check, so entries reach the Android
        // log even before any file can be written.
        writeToAndroidLog(tag, severity, message);

        synchronized (_lock) {
            File logDirectory = getLogDirectory();
            if (logDirectory == null) {
                return;
            }
            File logFile = new File(logDirectory, CURRENT_LOG_FILE_NAME);
            // Read once into a local so the line uses one value even if another thread changes the
            // user meanwhile.
            String user = _currentUser;
            // Seven fields joined by a pipe: local time to the millisecond, a random id per entry,
            // severity, tag, thread name, user (empty when none) and message, then the platform
            // line separator. For example, an Information entry on thread main with no user reads
            // <time>|<id>|Information|Sync|main||Started. A message holding newlines, such as a
            // stack trace, spreads one entry over several lines.
            String line = String.format(Locale.US, "%s|%s|%s|%s|%s|%s|%s%n",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()),
                    UUID.randomUUID(),
                    severity,
                    tag,
                    Thread.currentThread().getName(),
                    user == null ? "" : user,
                    message);
            // Opened in append mode and closed after each entry, so the bytes are on disk before
            // the length check below.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true),
                    StandardCharsets.UTF_8)) {
                writer.write(line);
            } catch (IOException e) {
                Log.e(DEFAULT_TAG, "Unable to write to the log file " + logFile, e);
                // After a failed write the size check is skipped; the entry is still in the
                // Android log.
                return;
            }
            if (logFile.length() > MAX_LOG_FILE_SIZE) {
                archiveCurrentLog();
            }
        }
    }

    private static void writeToAndroidLog(String tag, LogSeverity severity, String message) {
        // Trace maps to verbose, Information to info, Warning to warn, and Error and any later
        // value to error.
        switch (severity) {
            case Trace:
                Log.v(tag, message);
                break;
            case Information:
                Log.i(tag, message);
                break;
            case Warning:
                Log.w(tag, message);
                break;
            default:
                Log.e(tag, message);
                break;
        }
    }

    /**
     * Renames the current log (if it has content) to a time-stamped file in the archive and
     * drops the oldest archived logs beyond the limit. Called with the lock held.
     */
    private static void archiveCurrentLog() {
        // Looked up again rather than passed in, which also recreates the directories if they were
        // removed.
        File logDirectory = getLogDirectory();
        File archive = getArchiveDirectory();
        if (logDirectory == null || archive == null) {
            return;
        }
        File logFile = new File(logDirectory, CURRENT_LOG_FILE_NAME);
        // A missing or empty file is left alone, so repeated archive requests do not fill the
        // archive with empty files.
        if (!logFile.exists() || logFile.length() == 0) {
            return;
        }
        // Millisecond stamp. If Log_<stamp>.log exists, the loop tries Log_<stamp>_1.log, then _2,
        // until it finds a free name.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File target = new File(archive, "Log_" + stamp + ".log");
        for (int i = 1; target.exists(); i++) {
            target = new File(archive, "Log_" + stamp + "_" + i + ".log");
        }
        // If the rename fails, current.log stays in place and later entries keep going into it;
        // each later write past the limit tries the rename again.
        if (!logFile.renameTo(target)) {
            Log.e(DEFAULT_TAG, "Unable to archive the log file " + logFile);
            return;
        }

        // The attachment list is filtered out so it is never counted or deleted; a null result
        // from an I/O error skips pruning.
        File[] archived = archive.listFiles((dir, name) -> !name.equals(ATTACHMENTS_FILE_NAME));
        if (archived != null && archived.length > MAX_ARCHIVED_LOG_FILES) {
            // Oldest first by modification time; for example, with 23 files the loop deletes
            // indices 0 to 2, leaving the newest 20.
            Arrays.sort(archived, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (int i = 0; i < archived.length - MAX_ARCHIVED_LOG_FILES; i++) {
                archived[i].delete();
            }
        }
    }
}
