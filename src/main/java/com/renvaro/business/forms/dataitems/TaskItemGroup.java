/*
 * One entry inside a group data item: a data item container that also carries an id, edit, remove
 * and selected flags and a change action. Loading from JSON or XML sets these fields first and
 * then reads the inherited items and nested groups. Saving writes them in the same order and
 * refuses a Remove or Update action when no id is set. Flags missing from the input default to
 * allowEdit and allowRemove true and selected false.
 */
package com.renvaro.business.forms.dataitems;

import com.renvaro.common.StringUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TaskItemGroup extends TaskDataItemContainer {
    /**
     * isIdSet treats any negative id as unset, not just this value.
     */
    private static final int _idNotSet = -1;
    private int _id = _idNotSet;
    private boolean _allowEdit = true;
    private boolean _allowRemove = true;
    private boolean _isSelected = false;
    /**
     * NotApplicable means no action key or attribute is written on save.
     */
    private ChangeAction _action = ChangeAction.NotApplicable;

    public TaskItemGroup() {
    }

    /**
     * Takes a boolean and sets allowRemove, the same as setAllowRemove.
     */
    public void getAllowRemove(boolean value) {
        this._allowRemove = value;
    }

    public boolean getAllowRemove() {
        return _allowRemove;
    }

    private boolean isIdSet() {
        return _id >= 0;
    }

    public ChangeAction getAction() {
        return _action;
    }

    public boolean getAllowEdit() {
        return _allowEdit;
    }

    public int getId() {
        return _id;
    }

    public boolean getIsSelected() {
        return _isSelected;
    }

    @Override
    public void loadDataItems(JSONArray jArray) throws JSONException {
        if (jArray == null) return;
        for (int index = 0; index < jArray.length(); index++) {
            JSONObject jItem = jArray.optJSONObject(index);
            if (jItem != null) {
                TaskDataItem taskDataItem = TaskDataItem.create(jItem);
                getDataItems().add(taskDataItem);
            }
        }
    }

    public void loadFromJson(JSONObject jObject) throws JSONException {
        // id and action keep their current values when their keys are absent, whereas the three
        // flags are reset to their defaults on every load.
        if (jObject.has("id")) {
            _id = jObject.getInt("id");
        }

        if (jObject.has("allowEdit")) {
            _allowEdit = jObject.getBoolean("allowEdit");
        } else {
            _allowEdit = true;
        }

        if (jObject.has("allowRemove")) {
            _allowRemove = jObject.getBoolean("allowRemove");
        } else {
            _allowRemove = true;
        }

        if (jObject.has("selected")) {
            _isSelected = jObject.getBoolean("selected");
        } else {
            _isSelected = false;
        }

        if (jObject.has("action")) {
            // valueOf needs the exact constant name, such as Update, and throws
            // IllegalArgumentException for any other text.
            _action = ChangeAction.valueOf(jObject.getString("action"));
        }
        // Passing true clears existing items and groups, so reloading an instance replaces its
        // contents.
        loadDataFromJson(jObject, true);
    }

    public void loadFromXml(Element groupItemElement) {
        if (!groupItemElement.getNodeName().equals("ItemGroup")) {
            throw new IllegalArgumentException(String.format(
                    "Task Item Group expects '%1$s' element, actual element name was %2$s", "ItemGroup",
                    groupItemElement.getNodeName()));
        }

        String itemId = groupItemElement.getAttribute("id");
        if ((itemId != null) && !itemId.isEmpty()) {
            // A non-numeric id makes parseInt throw NumberFormatException.
            setId(Integer.parseInt(itemId));
        }

        // A missing attribute comes back as an empty string, so it takes the default too
        String allowEdit = groupItemElement.getAttribute("allowEdit");
        setAllowEdit(StringUtility.isNullOrEmpty(allowEdit) ? true : Boolean.parseBoolean(allowEdit));

        String allowRemove = groupItemElement.getAttribute("allowRemove");
        setAllowRemove(StringUtility.isNullOrEmpty(allowRemove) ? true : Boolean.parseBoolean(allowRemove));

        String selected = groupItemElement.getAttribute("selected");
        // parseBoolean returns true only for the text true, in any letter case, so an absent
        // attribute or any other text gives false.
        setIsSelected((selected == null) ? false : Boolean.parseBoolean(selected));

        String action = groupItemElement.getAttribute("action");
        if (!StringUtility.isNullOrEmpty(action)) {
            setAction(ChangeAction.valueOf(action));
        }

        // Uses the lenient element loader, which skips unknown child tags and appends to items
        // already held.
        loadDataItems(groupItemElement);
    }

    public JSONObject saveToJson() throws JSONException {
        // The id is written only when it is zero or more. A missing id with a Remove or Update
        // action throws IllegalStateException here, whereas saveToXml throws
        // UnsupportedOperationException for the same case.
        JSONObject jObject = new JSONObject();

        // Id
        if (isIdSet()) {
            jObject.put("id", _id);
        } else if (_action == ChangeAction.Remove || _action == ChangeAction.Update) {
            throw new IllegalStateException("When specifying an Action of Remove or Update, an Id must be specified");
        }

        jObject.put("allowEdit", _allowEdit);
        jObject.put("allowRemove", _allowRemove);
        jObject.put("selected", _isSelected);

        if (_action != ChangeAction.NotApplicable) {
            jObject.put("action", _action.name());
        }
        JSONArray dataItemsArr = new JSONArray();

        for (TaskDataItem taskDataItem : getDataItems()) {
            dataItemsArr.put(taskDataItem.saveToJson());
        }
        jObject.put("dataItems", dataItemsArr);
        // Always written, as an empty array when there are no groups, so loading this object back
        // replaces any groups.
        jObject.put("groupDataItems", saveGroupItemsToJson());
        return jObject;
    }

    public Element saveToXml(Document owner) {
        Element itemGroupElement = owner.createElement("ItemGroup");

        // Id
        if (isIdSet()) {
            itemGroupElement.setAttribute("id", Integer.toString(getId()));
        } else if (getAction() == ChangeAction.Remove || getAction() == ChangeAction.Update) {
            throw new UnsupportedOperationException(
                    "When specifying an Action of Remove or Update, an Id must be specified");
        }

        itemGroupElement.setAttribute("allowEdit", Boolean.toString(getAllowEdit()));
        itemGroupElement.setAttribute("allowRemove", Boolean.toString(getAllowRemove()));
        itemGroupElement.setAttribute("selected", Boolean.toString(getIsSelected()));

        if (getAction() != ChangeAction.NotApplicable) {
            // toString on this enum gives the constant name, which is what valueOf reads back in
            // loadFromXml.
            itemGroupElement.setAttribute("action", getAction().toString());
        }
        // Writes DataItem children and then nested GroupDataItem children under the ItemGroup
        // element.
        saveDataItemsToXml(itemGroupElement);
        return itemGroupElement;
    }

    public void setAction(ChangeAction action) {
        _action = action;
    }

    public void setAllowEdit(boolean allowEdit) {
        _allowEdit = allowEdit;
    }

    public void setAllowRemove(boolean allowRemove) {
        _allowRemove = allowRemove;
    }

    public void setId(int id) {
        _id = id;
    }

    public void setIsSelected(boolean isSelected) {
        _isSelected = isSelected;
    }

    public enum ChangeAction {
        NotApplicable,
        Add,
        Update,
        Remove
    }

}
