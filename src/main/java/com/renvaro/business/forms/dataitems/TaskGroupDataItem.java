/*
 * Names a group and holds its ordered list of item groups, read and written either as a
 * GroupDataItem element with ItemGroup children or as a JSON object with name and itemGroups keys.
 * Both loaders append to the existing list rather than replacing it, so loading into a new
 * instance gives an exact copy of the input.
 */
package com.renvaro.business.forms.dataitems;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TaskGroupDataItem {

    private String _name;
    private ArrayList<TaskItemGroup> _itemGroups = new ArrayList<TaskItemGroup>();

    public TaskItemGroup createTaskItemGroup() {
        return new TaskItemGroup();
    }

    public ArrayList<TaskItemGroup> getItemGroups() {
        return _itemGroups;
    }

    public String getName() {
        return _name;
    }

    public void loadFromJson(JSONObject jObject) throws JSONException {
        // isNull is true both for a missing key and for an explicit JSON null, so either leaves
        // the name null. saveToJson then omits the key, because org.json's put removes a key whose
        // value is null.
        _name = jObject.isNull("name") ? null : jObject.optString("name", "");
        JSONArray itemGroupsArr = jObject.optJSONArray("itemGroups");

        if (itemGroupsArr != null) {
            for (int i = 0; i < itemGroupsArr.length(); i++) {
                JSONObject jItemObj = itemGroupsArr.optJSONObject(i);
                if (jItemObj != null) {
                    TaskItemGroup taskItemGroup = new TaskItemGroup();
                    taskItemGroup.loadFromJson(jItemObj);
                    _itemGroups.add(taskItemGroup);
                }
            }
        }
    }

    public void loadFromXml(Element taskItemGroupElement) {
        // getAttribute yields an empty string, not null, when the name attribute is absent.
        setName(taskItemGroupElement.getAttribute("name"));
        NodeList nodes = taskItemGroupElement.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);

            if (child instanceof Element) {
                Element element = (Element) child;

                // Child elements with any other tag are ignored.
                if (element.getTagName().equals("ItemGroup")) {
                    TaskItemGroup taskItemGroup = createTaskItemGroup();
                    taskItemGroup.loadFromXml(element);
                    _itemGroups.add(taskItemGroup);
                }

            }
        }
    }

    /**
     * Each item group is built in the target element's owner document and appended in list order.
     */
    public void saveItemGroupsToXml(Element element) {
        for (TaskItemGroup taskItemGroup : _itemGroups) {
            element.appendChild(taskItemGroup.saveToXml(element.getOwnerDocument()));
        }
    }

    public JSONObject saveToJson() throws JSONException {
        JSONObject jObject = new JSONObject();
        jObject.put("name", _name);
        JSONArray itemGroupsArr = new JSONArray();

        for (TaskItemGroup taskItemGroup : _itemGroups) {
            itemGroupsArr.put(taskItemGroup.saveToJson());
        }
        jObject.put("itemGroups", itemGroupsArr);

        return jObject;
    }

    /**
     * The element is created in the given document but not attached; the caller appends it.
     */
    public Element saveToXml(Document owner) {
        Element groupDataItemElement = owner.createElement("GroupDataItem");
        groupDataItemElement.setAttribute("name", getName());
        saveItemGroupsToXml(groupDataItemElement);
        return groupDataItemElement;
    }

    public void setName(String name) {
        _name = name;
    }

}
