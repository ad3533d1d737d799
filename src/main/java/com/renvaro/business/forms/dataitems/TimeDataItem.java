package com.renvaro.business.forms.dataitems;

import com.renvaro.common.StringUtility;

import i8.p_2;

import m8.a_2;

public class TimeDataItem extends SimpleTaskDataItem {
    private p_2 _value;

    public TimeDataItem(String name) {
        super(name);
    }

    public TimeDataItem() {
    }

    @Override
    public String getTypeName() {
        return "time";
    }

    public p_2 getValue() {
        return _value;
    }

    @Override
    public String getValueString() {
        if (_value == null) {
            return "";
        }
        // Writing and parsing use the same 24-hour "HH:mm:ss" pattern, so "14:05:09" reads back
        // unchanged. A null value maps to "" and back.
        return a_2.a("HH:mm:ss").b(_value);
    }

    public void setValue(p_2 value) {
        _value = value;
    }

    @Override
    public void setValueString(String value) {
        if (StringUtility.isNullOrEmpty(value)) {
            _value = null;
        } else {
            _value = p_2.j(value, a_2.a("HH:mm:ss"));
        }
    }
}
