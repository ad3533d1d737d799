/*
 * Data item whose value is an optional whole-number attachment index, converted to and from its
 * string form by getValueString and setValueString.
 */
package com.renvaro.business.forms.dataitems;

import com.renvaro.common.StringUtility;

/**
 * A reference to one of the task's attachments by its index, type "attachment". No id means
 * nothing is attached.
 */
public class AttachmentTaskDataItem extends SimpleTaskDataItem {
    static final String TypeName = "attachment";

    private Integer _attachmentId;

    public AttachmentTaskDataItem() {
    }

    public AttachmentTaskDataItem(String name) {
        super(name);
    }

    public Integer getAttachmentId() {
        return _attachmentId;
    }

    @Override
    public String getTypeName() {
        return TypeName;
    }

    @Override
    public String getValueString() {
        // A null id gives an empty string, which setValueString turns back into null, so the round
        // trip holds in both cases.
        return _attachmentId == null ? "" : _attachmentId.toString();
    }

    /**
     * A value that is not a whole number throws NumberFormatException.
     */
    @Override
    public void setValueString(String value) {
        // Surrounding spaces are trimmed before parsing, so " 12 " becomes 12. Any text that is
        // not a valid int throws NumberFormatException and leaves the previous id in place.
        _attachmentId = StringUtility.isNullOrEmpty(value) ? null : Integer.valueOf(value.trim());
    }
}
