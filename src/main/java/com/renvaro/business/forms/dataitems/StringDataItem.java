/*
 * Holds a plain text value in one field, reached both directly and through the string form used
 * for XML and JSON.
 */
package com.renvaro.business.forms.dataitems;

/**
 * A text value, type "string". Null and "" are kept apart in memory but both are written as "".
 */
public class StringDataItem extends SimpleTaskDataItem {
    static final String TypeName = "string";

    private String _value;

    public StringDataItem() {
    }

    public StringDataItem(String name) {
        super(name);
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }

    @Override
    public String getTypeName() {
        return TypeName;
    }

    @Override
    public String getValueString() {
        // Null becomes "", so a saved item always carries a value, and reading it back gives ""
        // rather than null.
        return _value == null ? "" : _value;
    }

    @Override
    public void setValueString(String value) {
        _value = value;
    }
}
