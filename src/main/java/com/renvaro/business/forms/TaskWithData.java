package com.renvaro.business.forms;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.forms.dataitems.TaskDataItem;
import com.renvaro.business.forms.dataitems.TaskDataItemContainer;
import com.renvaro.common.StringUtility;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import o8.a_2;
import o8.b_2;

import org.joda.time.DateTime;
import org.json.JSONException;

import serialisation.DateTimeSerialiser;

/**
 * A task's form data with what identifies it: the form type, when and by whom it was created, and
 * the task resources its form has asked for. Stored as JSON with the keys createdAt, formTypeId,
 * formTypeName, userName, resourceNames, dataItems and groupDataItems.
 */
public class TaskWithData extends TaskDataItemContainer {
    private DateTime _createdAt;
    private UUID _formTypeId;
    private String _formTypeName;
    private String _userName;
    private final Set<String> _resourceNames = new LinkedHashSet<String>();

    public TaskWithData() {
    }

    /**
     * A copy through JSON, so the copy shares no data items with this one.
     */
    public TaskWithData copy() throws JSONException {
        TaskWithData copy = new TaskWithData();
        copy.loadFromJson(saveToJson());
        return copy;
    }

    public DateTime getCreatedAt() {
        return _createdAt;
    }

    public void setCreatedAt(DateTime createdAt) {
        _createdAt = createdAt;
    }

    public UUID getFormTypeId() {
        return _formTypeId;
    }

    public void setFormTypeId(UUID formTypeId) {
        _formTypeId = formTypeId;
    }

    public String getFormTypeName() {
        return _formTypeName;
    }

    public void setFormTypeName(String formTypeName) {
        _formTypeName = formTypeName;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    /**
     * Names of the task resources this task uses; the resource purge keeps them.
     */
    public Iterable<String> getResourceNames() {
        return new ArrayList<String>(_resourceNames);
    }

    public void addResourceName(String name) {
        if (!StringUtility.isNullOrEmpty(name)) {
            _resourceNames.add(name);
        }
    }

    /**
     * Replaces everything held with the content of the JSON object. Missing keys leave the
     * matching value null or empty.
     */
    public void loadFromJson(b_2 json) throws JSONException {
        String createdAt = json.j("createdAt") ? null : json.p("createdAt", "");
        _createdAt = StringUtility.isNullOrEmpty(createdAt) ? null : DateTime.parse(createdAt);
        String formTypeId = json.j("formTypeId") ? null : json.p("formTypeId", "");
        _formTypeId = StringUtility.isNullOrEmpty(formTypeId) ? null : UUID.fromString(formTypeId);
        _formTypeName = json.j("formTypeName") ? null : json.p("formTypeName", "");
        _userName = json.j("userName") ? null : json.p("userName", "");

        _resourceNames.clear();
        a_2 names = json.j("resourceNames") ? null : json.e("resourceNames");
        if (names != null) {
            for (Object name : names.a) {
                if (name instanceof String) {
                    addResourceName((String) name);
                }
            }
        }

        clearDataItems();
        if (!json.j("dataItems")) {
            loadDataItems(json.e("dataItems"));
        }
        if (!json.j("groupDataItems")) {
            loadGroupItems(json.e("groupDataItems"));
        }
    }

    public b_2 saveToJson() throws JSONException {
        b_2 json = new b_2();
        json.r(_createdAt == null ? null : DateTimeSerialiser.INSTANCE.serialise(_createdAt), "createdAt");
        json.r(_formTypeId == null ? null : _formTypeId.toString(), "formTypeId");
        json.r(_formTypeName, "formTypeName");
        json.r(_userName, "userName");

        a_2 names = new a_2();
        for (String name : _resourceNames) {
            names.i(name);
        }
        json.r(names, "resourceNames");

        a_2 dataItems = new a_2();
        for (TaskDataItem item : getDataItems()) {
            dataItems.i(item.saveToJson());
        }
        json.r(dataItems, "dataItems");
        json.r(saveGroupItemsToJson(), "groupDataItems");
        return json;
    }

    public String saveToJsonString() throws JSONException, IOException {
        try {
            return ApplicationBase.getJSONMapper().writerWithDefaultPrettyPrinter().writeValueAsString(saveToJson());
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /**
     * Reads text written by saveToJsonString, e.g. a task's "InitialData".
     */
    public static TaskWithData loadFromJsonString(String text) throws JSONException, IOException {
        b_2 json;
        try {
            json = ApplicationBase.getJSONMapper().readValue(text, b_2.class);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        TaskWithData task = new TaskWithData();
        task.loadFromJson(json);
        return task;
    }
}
