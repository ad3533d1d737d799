/*
 * Holds a task's identity and resource names alongside the data items inherited from
 * TaskDataItemContainer, and converts everything to and from JSON. saveToJson writes every field
 * plus the data and group items. loadFromJson clears and rebuilds all of them, so the two form the
 * round trip that copy relies on. The string forms pass through the application's JSON mapper and
 * unwrap UncheckedIOException, so callers see a checked IOException instead.
 */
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

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
    /**
     * A LinkedHashSet drops repeated names while keeping first-added order, which is also the
     * order saveToJson writes them.
     */
    private final Set<String> _resourceNames = new LinkedHashSet<String>();

    public TaskWithData() {
    }

    /**
     * A copy through JSON, so the copy shares no data items with this one.
     */
    public TaskWithData copy() throws JSONException {
        TaskWithData copy = new TaskWithData();
        // A JSONException from either step propagates and leaves this instance unchanged.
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
        // Returns a snapshot list, so callers cannot change the set through it and can keep
        // iterating while names are added.
        return new ArrayList<String>(_resourceNames);
    }

    public void addResourceName(String name) {
        // Null and empty names are ignored, which lets loadFromJson pass array entries straight
        // through.
        if (!StringUtility.isNullOrEmpty(name)) {
            _resourceNames.add(name);
        }
    }

    /**
     * Replaces everything held with the content of the JSON object. Missing keys leave the
     * matching value null or empty.
     */
    public void loadFromJson(JSONObject json) throws JSONException {
        // isNull is true both for a missing key and for an explicit JSON null, and either one
        // leaves the value null.
        String createdAt = json.isNull("createdAt") ? null : json.optString("createdAt", "");
        // Joda's DateTime.parse expects ISO-8601 text and throws on anything else.
        _createdAt = StringUtility.isNullOrEmpty(createdAt) ? null : DateTime.parse(createdAt);
        String formTypeId = json.isNull("formTypeId") ? null : json.optString("formTypeId", "");
        // A malformed id makes UUID.fromString throw IllegalArgumentException after createdAt has
        // already been replaced, so a failed load can leave the object partly updated.
        _formTypeId = StringUtility.isNullOrEmpty(formTypeId) ? null : UUID.fromString(formTypeId);
        // optString turns a non-string value, such as a number, into its text form instead of
        // failing.
        _formTypeName = json.isNull("formTypeName") ? null : json.optString("formTypeName", "");
        _userName = json.isNull("userName") ? null : json.optString("userName", "");

        // Cleared before reading, so names from an earlier load or an earlier addResourceName call
        // do not survive.
        _resourceNames.clear();
        JSONArray names = json.isNull("resourceNames") ? null : json.optJSONArray("resourceNames");
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                Object name = names.opt(i);
                // Entries that are not strings, such as numbers or nested objects, are skipped
                // rather than converted.
                if (name instanceof String) {
                    addResourceName((String) name);
                }
            }
        }

        // Items are cleared even when both item keys are absent, so JSON without them leaves the
        // task with no items.
        clearDataItems();
        if (!json.isNull("dataItems")) {
            loadDataItems(json.optJSONArray("dataItems"));
        }
        if (!json.isNull("groupDataItems")) {
            loadGroupItems(json.optJSONArray("groupDataItems"));
        }
    }

    public JSONObject saveToJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.NULL keeps the key present with a null value, and loadFromJson reads that
        // back as null.
        json.put("createdAt", _createdAt == null ? JSONObject.NULL : DateTimeSerialiser.INSTANCE.serialise(_createdAt));
        json.put("formTypeId", _formTypeId == null ? JSONObject.NULL : _formTypeId.toString());
        // org.json's put removes the key when the value is null, so a null name is simply left
        // out. loadFromJson treats a missing key the same as a JSON null, so the round trip still
        // holds.
        json.put("formTypeName", _formTypeName);
        json.put("userName", _userName);

        JSONArray names = new JSONArray();
        for (String name : _resourceNames) {
            names.put(name);
        }
        json.put("resourceNames", names);

        JSONArray dataItems = new JSONArray();
        for (TaskDataItem item : getDataItems()) {
            dataItems.put(item.saveToJson());
        }
        json.put("dataItems", dataItems);
        json.put("groupDataItems", saveGroupItemsToJson());
        return json;
    }

    public String saveToJsonString() throws JSONException, IOException {
        try {
            // Pretty-printed text. Any UncheckedIOException raised during writing is unwrapped so
            // that callers receive the declared IOException.
            return ApplicationBase.getJSONMapper().writerWithDefaultPrettyPrinter().writeValueAsString(saveToJson());
        } catch (UncheckedIOException e) {
            // UncheckedIOException.getCause is typed as IOException, so it can be rethrown
            // directly as the checked exception.
            throw e.getCause();
        }
    }

    /**
     * Reads text written by saveToJsonString, e.g. a task's "InitialData".
     */
    public static TaskWithData loadFromJsonString(String text) throws JSONException, IOException {
        JSONObject json;
        try {
            // Parses the text into a JSONObject through the same mapper, unwrapping
            // UncheckedIOException in the same way as saveToJsonString.
            json = ApplicationBase.getJSONMapper().readValue(text, JSONObject.class);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        // Built fresh, so nothing from another task carries over before loadFromJson runs.
        TaskWithData task = new TaskWithData();
        task.loadFromJson(json);
        return task;
    }
}
