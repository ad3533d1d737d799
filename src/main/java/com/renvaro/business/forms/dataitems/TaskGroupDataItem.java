package com.renvaro.business.forms.dataitems;

import java.util.ArrayList;

import o8.a_2;
import o8.b_2;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A named group holding an ordered list of TaskItemGroup entries.
 */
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

    /**
     * Appends item groups to any already held, so loading twice into the same instance doubles
     * them. _name can be left null here.
     */
    public void loadFromJson(b_2 jObject) throws JSONException {
        _name = jObject.j("name") ? null : jObject.p("name", "");
        a_2 itemGroupsArr = jObject.n("itemGroups");

        if (itemGroupsArr != null) {
            for (int i = 0; i < itemGroupsArr.a.size(); i++) {
                b_2 jItemObj = itemGroupsArr.h(i);
                if (jItemObj != null) {
                    TaskItemGroup taskItemGroup = new TaskItemGroup();
                    taskItemGroup.loadFromJson(jItemObj);
                    _itemGroups.add(taskItemGroup);
                }
            }
        }
    }

    /**
     * A missing name attribute gives an empty string, not null. Children other than ItemGroup are
     * skipped, which keeps TaskItemGroup.loadFromXml from throwing on a wrong element name.
     */
    public void loadFromXml(Element taskItemGroupElement) {
        setName(taskItemGroupElement.getAttribute("name"));
        NodeList nodes = taskItemGroupElement.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);

            if (child instanceof Element) {
                Element element = (Element) child;

                if (element.getTagName().equals("ItemGroup")) {
                    TaskItemGroup taskItemGroup = createTaskItemGroup();
                    taskItemGroup.loadFromXml(element);
                    _itemGroups.add(taskItemGroup);
                }

            }
        }
    }

    public void saveItemGroupsToXml(Element element) {
        for (TaskItemGroup taskItemGroup : _itemGroups) {
            element.appendChild(taskItemGroup.saveToXml(element.getOwnerDocument()));
        }
    }

    public b_2 saveToJson() throws JSONException {
        b_2 jObject = new b_2();
        jObject.r(_name, "name");
        a_2 itemGroupsArr = new a_2();

        for (TaskItemGroup taskItemGroup : _itemGroups) {
            itemGroupsArr.i(taskItemGroup.saveToJson());
        }
        jObject.r(itemGroupsArr, "itemGroups");

        return jObject;
    }

    /**
     * The element and attribute names must match what loadFromXml and TaskDataItemContainer read
     * back: GroupDataItem with a name attribute.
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
