/*
 * Base of the typed task values. The static create methods read the type name, build the matching
 * subclass through one shared switch, set the name and let the subclass load its value. saveToXml
 * and saveToJson write the name and type and then call the subclass to write the value. Adding a
 * type means a new subclass plus a case in createForType, which both readers use.
 */
package com.renvaro.business.forms.dataitems;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One named value of a task's data. Stored in XML as {@code <DataItem name=".." type="..">} and in
 * JSON as an object with "name", "type" and the value; the type name picks the class.
 */
public abstract class TaskDataItem {
    private String _name;

    protected TaskDataItem() {
    }

    protected TaskDataItem(String name) {
        _name = name;
    }

    /**
     * The item class for a type name, or null for a type this app does not know.
     */
    private static TaskDataItem createForType(String typeName) {
        if (typeName == null) {
            return null;
        }
        switch (typeName) {
            case StringDataItem.TypeName:
                return new StringDataItem();
            case "time":
                return new TimeDataItem();
            case AttachmentTaskDataItem.TypeName:
                return new AttachmentTaskDataItem();
            default:
                return null;
        }
    }

    /**
     * Reads a DataItem element. Returns null for an unknown type, so callers skip the item.
     */
    public static TaskDataItem create(Element element) {
        // A missing attribute reads as "", which matches no case, so an element without a type is
        // skipped like an unknown one.
        TaskDataItem item = createForType(element.getAttribute("type"));
        if (item != null) {
            item.setName(element.getAttribute("name"));
            item.loadValueFromXml(element);
        }
        return item;
    }

    /**
     * Reads a JSON data item. An unknown type is refused with JSONException.
     */
    public static TaskDataItem create(JSONObject json) throws JSONException {
        // A missing or JSON-null type becomes null, giving the message "Unknown data item type:
        // null".
        String typeName = json.isNull("type") ? null : json.optString("type", "");
        TaskDataItem item = createForType(typeName);
        if (item == null) {
            throw new JSONException("Unknown data item type: " + typeName);
        }
        // A missing name loads as null here, while the XML reader gives "" for the same case.
        item.setName(json.isNull("name") ? null : json.optString("name", ""));
        item.loadValueFromJson(json);
        return item;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * The name stored in the "type" attribute or key.
     */
    public abstract String getTypeName();

    protected abstract void loadValueFromXml(Element element);

    protected abstract void loadValueFromJson(JSONObject json) throws JSONException;

    protected abstract void saveValueToXml(Element element);

    protected abstract void saveValueToJson(JSONObject json) throws JSONException;

    public JSONObject saveToJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key put with a null value, so an unnamed item has no "name" key.
        json.put("name", getName());
        json.put("type", getTypeName());
        saveValueToJson(json);
        return json;
    }

    public Element saveToXml(Document owner) {
        Element element = owner.createElement("DataItem");
        // An unnamed item gets no attribute, so when read back its name is "" rather than null.
        if (getName() != null) {
            element.setAttribute("name", getName());
        }
        element.setAttribute("type", getTypeName());
        saveValueToXml(element);
        return element;
    }

    @Override
    public String toString() {
        // An unnamed item prints as "null (string)".
        return getName() + " (" + getTypeName() + ")";
    }
}
