/*
 * Maps a subclass's string value to and from XML element text and a JSON "value" key, so each
 * concrete item only converts its own value to and from a string.
 */
package com.renvaro.business.forms.dataitems;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A data item whose value is written as one string: the element text in XML and "value" in JSON.
 * An empty string stands for no value.
 */
public abstract class SimpleTaskDataItem extends TaskDataItem {
    public SimpleTaskDataItem() {
    }

    public SimpleTaskDataItem(String name) {
        super(name);
    }

    public abstract String getValueString();

    public abstract void setValueString(String value);

    @Override
    protected void loadValueFromXml(Element element) {
        setValueString(element.getTextContent());
    }

    @Override
    protected void loadValueFromJson(JSONObject json) throws JSONException {
        // A missing or JSON-null "value" arrives as null and any other value as its string form,
        // while an empty XML element arrives as "".
        setValueString(json.isNull("value") ? null : json.optString("value", ""));
    }

    @Override
    protected void saveValueToXml(Element element) {
        element.setTextContent(getValueString());
    }

    @Override
    protected void saveValueToJson(JSONObject json) throws JSONException {
        json.put("value", getValueString());
    }
}
