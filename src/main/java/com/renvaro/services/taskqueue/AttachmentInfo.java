/*
 * Mutable holder of attachment bytes and their index; TaskQueueServiceClient sends both, and the
 * index is 0 when never set.
 */
package com.renvaro.services.taskqueue;

/**
 * A file attached to task data, with its position among the attachments.
 */
public class AttachmentInfo {
    private byte[] _content;
    private int _index;

    public byte[] getContent() {
        return _content;
    }

    public void setContent(byte[] content) {
        _content = content;
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int index) {
        _index = index;
    }
}
