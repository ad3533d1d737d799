/*
 * Holds one attachment record as three strings and parses it from a tab-separated line. fromLine
 * is the only way from text to an instance, and the getters return the fields unchanged.
 */
package com.renvaro.utilities;

/**
 * A file attached to a log entry: the entry's id, the stored copy of the file and the name the
 * file had when it was attached. One line of the archive's attachments.txt.
 */
public final class LogEntryAttachment {
    /**
     * Passed to String.split, so it is read as a regular expression. A tab inside any field adds a
     * part, and fromLine then returns null.
     */
    static final String SEPARATOR = "\t";

    private final String _logEntryId;
    private final String _attachmentFileName;
    private final String _originalFileName;

    public LogEntryAttachment(String logEntryId, String attachmentFileName, String originalFileName) {
        _logEntryId = logEntryId;
        _attachmentFileName = attachmentFileName;
        _originalFileName = originalFileName;
    }

    public String getLogEntryId() {
        return _logEntryId;
    }

    public String getAttachmentFileName() {
        return _attachmentFileName;
    }

    public String getOriginalFileName() {
        return _originalFileName;
    }

    /**
     * Reads one line of attachments.txt; null when the line does not hold the three fields.
     */
    static LogEntryAttachment fromLine(String line) {
        // The -1 limit keeps trailing empty fields. "id\tfile\t" splits into three parts with an
        // empty original name, which is accepted; the default limit would drop that part and
        // reject the line.
        String[] parts = line.split(SEPARATOR, -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return null;
        }
        return new LogEntryAttachment(parts[0], parts[1], parts[2]);
    }
}
