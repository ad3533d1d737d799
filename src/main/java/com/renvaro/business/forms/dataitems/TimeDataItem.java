/*
 * Data item holding a time of day without a date, exchanged as text in 24-hour HH:mm:ss form.
 */
package com.renvaro.business.forms.dataitems;

import com.renvaro.common.StringUtility;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

public class TimeDataItem extends SimpleTaskDataItem {
    private LocalTime _value;

    public TimeDataItem(String name) {
        super(name);
    }

    public TimeDataItem() {
    }

    @Override
    public String getTypeName() {
        return "time";
    }

    public LocalTime getValue() {
        return _value;
    }

    @Override
    public String getValueString() {
        // A null time becomes the empty string, which setValueString turns back into null.
        if (_value == null) {
            return "";
        }
        return DateTimeFormat.forPattern("HH:mm:ss").print(_value);
    }

    public void setValue(LocalTime value) {
        _value = value;
    }

    @Override
    public void setValueString(String value) {
        if (StringUtility.isNullOrEmpty(value)) {
            _value = null;
        } else {
            // For example, 14:05:09 parses to two o'clock in the afternoon plus five minutes and
            // nine seconds, and text that does not match the pattern makes Joda throw
            // IllegalArgumentException.
            _value = LocalTime.parse(value, DateTimeFormat.forPattern("HH:mm:ss"));
        }
    }
}
