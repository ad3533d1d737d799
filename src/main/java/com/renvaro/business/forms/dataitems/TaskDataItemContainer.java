/*
 * Holds a task's list of data items and its list of group data items, and reads and writes both as
 * XML elements or JSON. Loading builds each entry through TaskDataItem.create or
 * createGroupDataItem and appends it in input order, and saving writes items before groups. The
 * getters return the live lists, so changes made through them change the container. TaskItemGroup
 * is itself a container held inside group data items, so groups can nest, and the attachment
 * search walks that tree.
 */
package com.renvaro.business.forms.dataitems;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class TaskDataItemContainer {
    /**
     * Kept in load order; findItem returns the first match by name, so a later item with the same
     * name is never returned by it.
     */
    private List<TaskDataItem> _dataItems = new ArrayList<TaskDataItem>();

    private List<TaskGroupDataItem> _groupDataItems = new ArrayList<TaskGroupDataItem>();

    /**
     * Appends to what is already held without clearing first. Text nodes, comments and child
     * elements with any other tag are skipped, and an element for which TaskDataItem.create
     * returns null is dropped.
     */
    public void loadDataItems(Element taskElement) {
        NodeList nodes = taskElement.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);

            if (child instanceof Element) {
                Element element = (Element) child;

                if (element.getTagName().equals("DataItem")) {
                    TaskDataItem dataItem = TaskDataItem.create(element);
                    if (dataItem != null) {
                        addDataItem(dataItem);
                    }
                } else if (element.getTagName().equals("GroupDataItem")) {
                    TaskGroupDataItem taskGroupDataItem = createGroupDataItem();
                    taskGroupDataItem.loadFromXml(element);
                    _groupDataItems.add(taskGroupDataItem);
                }
            }
        }
    }

    /**
     * A null array does nothing, and entries that are not JSON objects are skipped because
     * optJSONObject returns null for them.
     */
    public void loadDataItems(JSONArray jArray) throws JSONException {
        if (jArray != null) {
            for (int index = 0; index < jArray.length(); index++) {
                JSONObject jItem = jArray.optJSONObject(index);
                if (jItem != null) {
                    addDataItem(TaskDataItem.create(jItem));
                }
            }
        }
    }

    public void addDataItem(TaskDataItem dataItem) {
        _dataItems.add(dataItem);
    }

    public void clearDataItems() {
        _dataItems.clear();
        _groupDataItems.clear();
    }

    /**
     * Overridable factory used by both XML loaders and by loadGroupItems; updateGroupItems
     * constructs TaskGroupDataItem directly.
     */
    public TaskGroupDataItem createGroupDataItem() {
        return new TaskGroupDataItem();
    }

    public TaskGroupDataItem findGroup(String groupName) {
        for (TaskGroupDataItem taskGroupDataItem : _groupDataItems) {
            if (taskGroupDataItem.getName().equals(groupName)) {
                return taskGroupDataItem;
            }
        }
        return null;
    }

    public TaskDataItem findItem(String itemName) {
        for (TaskDataItem dataItem : _dataItems) {
            if (dataItem.getName().equals(itemName)) {
                return dataItem;
            }
        }
        return null;
    }

    /**
     * Adds attachment items that have an attachment id to the caller's list until its size equals
     * max. It checks this container's own items first, then each group's item groups depth first,
     * and those apply the same rule to their own items and nested groups. For example, with max 2
     * and three matching items, the second add ends the walk and the third is never visited.
     */
    public void findUsedDataItemsWithAttachments(List<AttachmentTaskDataItem> dataItems, int max) {

        for (TaskDataItem dataItem : getDataItems()) {
            AttachmentTaskDataItem attachmentDataItem = dataItem instanceof AttachmentTaskDataItem
                    ? (AttachmentTaskDataItem) dataItem : null;
            if (attachmentDataItem != null) {
                if (attachmentDataItem.getAttachmentId() != null) {
                    dataItems.add(attachmentDataItem);
                }
            }
            if (dataItems.size() == max) {
                return;
            }
        }

        for (TaskGroupDataItem groupItem : _groupDataItems) {
            for (TaskItemGroup taskItemGroup : groupItem.getItemGroups()) {
                // The nested call fills the same list, so matches found in earlier groups count
                // toward max for later ones.
                taskItemGroup.findUsedDataItemsWithAttachments(dataItems, max);
                if (dataItems.size() == max) {
                    return;
                }
            }
        }
    }

    public int getDataItemCount() {
        return _dataItems.size();
    }

    public List<TaskDataItem> getDataItems() {
        return _dataItems;
    }

    public List<TaskGroupDataItem> getGroups() {
        return _groupDataItems;
    }

    /**
     * reset clears both lists first, and without it new items are appended. A present
     * groupDataItems key still replaces every group even when reset is false, because
     * loadGroupItems clears the groups itself.
     */
    public void loadDataFromJson(JSONObject jObject, boolean reset) throws JSONException {
        if (reset) {
            clearDataItems();
        }
        loadDataItems(jObject.optJSONArray("dataItems"));

        if (jObject.has("groupDataItems")) {
            loadGroupItems(jObject.optJSONArray("groupDataItems"));
        }
    }

    /**
     * Stricter than loadDataItems(Element): a null element or any child element other than
     * DataItem or GroupDataItem throws RuntimeException, and items read before the failure stay in
     * place.
     */
    public void loadDataFromXml(Element dataItemsElement, boolean reset) {
        if (dataItemsElement == null) {
            throw new RuntimeException("Task DataItems element is missing");
        }

        if (reset) {
            clearDataItems();
            _groupDataItems.clear();
        }

        NodeList nodes = dataItemsElement.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);

            if (child instanceof Element) {
                Element childElement = (Element) child;

                if (childElement.getTagName().equals("DataItem")) {
                    TaskDataItem dataItem = TaskDataItem.create(childElement);
                    if (dataItem != null) {
                        addDataItem(dataItem);
                    }
                } else if (childElement.getTagName().equals("GroupDataItem")) {
                    TaskGroupDataItem taskGroupDataItem = createGroupDataItem();
                    taskGroupDataItem.loadFromXml(childElement);
                    _groupDataItems.add(taskGroupDataItem);
                } else {
                    throw new RuntimeException(String
                        .format("Unexpected data item element '%1$s' in task XML", childElement.getTagName()));
                }
            }
        }
    }

    /**
     * Clears first, so passing null leaves the container with no groups.
     */
    public void loadGroupItems(JSONArray jArray) throws JSONException {
        _groupDataItems.clear();

        if (jArray != null) {
            for (int index = 0; index < jArray.length(); index++) {
                JSONObject jItem = jArray.optJSONObject(index);
                if (jItem != null) {
                    TaskGroupDataItem taskGroupDataItem = createGroupDataItem();
                    taskGroupDataItem.loadFromJson(jItem);
                    _groupDataItems.add(taskGroupDataItem);
                }
            }
        }
    }

    public boolean removeDataItem(TaskDataItem dataItem) {
        return _dataItems.remove(dataItem);
    }

    /**
     * List.remove(int) shifts later items down and throws IndexOutOfBoundsException for an index
     * outside zero to count minus one.
     */
    public void removeDataItemAt(int index) {
        _dataItems.remove(index);
    }

    /**
     * Items go before groups, the same order in which loadDataItems(Element) and loadDataFromXml
     * read them back.
     */
    public void saveDataItemsToXml(Element parent) {
        for (TaskDataItem dataItem : _dataItems) {
            parent.appendChild(dataItem.saveToXml(parent.getOwnerDocument()));
        }
        saveGroupItemsToXml(parent);
    }

    public JSONArray saveGroupItemsToJson() throws JSONException {
        JSONArray jArray = new JSONArray();
        for (TaskGroupDataItem taskGroup : _groupDataItems) {
            jArray.put(taskGroup.saveToJson());
        }
        return jArray;
    }

    public void saveGroupItemsToXml(Element parent) {
        for (TaskGroupDataItem taskGroupDataItem : getGroups()) {
            parent.appendChild(taskGroupDataItem.saveToXml(parent.getOwnerDocument()));
        }
    }

    /**
     * Merges by name instead of replacing every group. An incoming group replaces the first
     * existing group with the same name, or is added when none matches, and it always goes to the
     * end: with groups A and B, an update for A gives B, A.
     */
    public void updateGroupItems(JSONArray jArray) throws JSONException {
        if (jArray != null) {
            for (int index = 0; index < jArray.length(); index++) {
                JSONObject jItem = jArray.optJSONObject(index);
                if (jItem != null) {
                    TaskGroupDataItem taskGroupDataItem = new TaskGroupDataItem();
                    taskGroupDataItem.loadFromJson(jItem);

                    TaskGroupDataItem current = null;
                    for (TaskGroupDataItem currentTaskGroupDataItem : _groupDataItems) {
                        if (currentTaskGroupDataItem.getName().equals(taskGroupDataItem.getName())) {
                            current = currentTaskGroupDataItem;
                            break;
                        }
                    }

                    if (current != null) {
                        _groupDataItems.remove(current);
                    }
                    _groupDataItems.add(taskGroupDataItem);
                }
            }
        }
    }
}
