/*
 * Mutable payload of a TaskMessage. A new instance starts with an empty attachment list, no
 * content, the compressed flag false and Json format. The flag only describes the content, and
 * nothing here compresses it. setAttachments may replace the list with null, which the task queue
 * client treats like an empty list.
 */
package com.renvaro.services.taskqueue;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The data a task message carries: its content, optionally gzip-compressed, and attachments.
 */
public class TaskData {
    private Collection<AttachmentInfo> _attachments = new ArrayList<>();
    private boolean _compressed;
    private byte[] _content;
    private TaskDataFormat _format = TaskDataFormat.Json;

    public Collection<AttachmentInfo> getAttachments() {
        return _attachments;
    }

    public void setAttachments(Collection<AttachmentInfo> attachments) {
        _attachments = attachments;
    }

    public boolean getCompressed() {
        return _compressed;
    }

    public void setCompressed(boolean compressed) {
        _compressed = compressed;
    }

    public byte[] getContent() {
        return _content;
    }

    public void setContent(byte[] content) {
        _content = content;
    }

    public TaskDataFormat getFormat() {
        return _format;
    }

    public void setFormat(TaskDataFormat format) {
        _format = format;
    }
}
