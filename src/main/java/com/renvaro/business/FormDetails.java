package com.renvaro.business;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The summary of one form definition file: what the form catalogue shows and the FormManager
 * caches between runs as a JSON array.
 */
public class FormDetails {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private UUID _id;
    private String _name;
    private Integer _numericVersion;
    private String _category;
    private boolean _showCreationDate;
    private File _filename;
    private Boolean _allowUnscheduled;
    private boolean _canAccess;
    private String _filenameVersion;

    public UUID getId() {
        return _id;
    }

    public void setId(UUID id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Integer getNumericVersion() {
        return _numericVersion;
    }

    public void setNumericVersion(Integer numericVersion) {
        _numericVersion = numericVersion;
    }

    public String getCategory() {
        return _category;
    }

    public void setCategory(String category) {
        _category = category;
    }

    public boolean getShowCreationDate() {
        return _showCreationDate;
    }

    public void setShowCreationDate(boolean showCreationDate) {
        _showCreationDate = showCreationDate;
    }

    public File getFilename() {
        return _filename;
    }

    public void setFilename(File filename) {
        _filename = filename;
    }

    /**
     * Null when the form has no Usage element.
     */
    public Boolean getAllowUnscheduled() {
        return _allowUnscheduled;
    }

    public void setAllowUnscheduled(Boolean allowUnscheduled) {
        _allowUnscheduled = allowUnscheduled;
    }

    public boolean getCanAccess() {
        return _canAccess;
    }

    public void setCanAccess(boolean canAccess) {
        _canAccess = canAccess;
    }

    /**
     * The version part of the file name, e.g. "3" for "<id>.3.htmlform".
     */
    public String getFilenameVersion() {
        return _filenameVersion;
    }

    public void setFilenameVersion(String filenameVersion) {
        _filenameVersion = filenameVersion;
    }

    /**
     * Reads a list written by toJSON.
     */
    public static List<FormDetails> fromJSONArray(String json) throws JSONException, JsonProcessingException {
        List<Map<String, Object>> entries = MAPPER.readValue(json, new TypeReference<List<Map<String, Object>>>() {
        });

        List<FormDetails> result = new ArrayList<FormDetails>(entries.size());
        for (Map<String, Object> entry : entries) {
            FormDetails details = new FormDetails();
            details.setId(UUID.fromString((String) entry.get("id")));
            details.setName((String) entry.get("name"));
            Object version = entry.get("numericVersion");
            details.setNumericVersion(version == null ? null : ((Number) version).intValue());
            details.setCategory((String) entry.get("category"));
            details.setShowCreationDate(Boolean.TRUE.equals(entry.get("showCreationDate")));
            Object filename = entry.get("filename");
            details.setFilename(filename == null ? null : new File((String) filename));
            details.setAllowUnscheduled((Boolean) entry.get("allowUnscheduled"));
            details.setCanAccess(Boolean.TRUE.equals(entry.get("canAccess")));
            details.setFilenameVersion((String) entry.get("filenameVersion"));
            result.add(details);
        }
        return result;
    }

    /**
     * Writes the list as a JSON array of objects, one per form, with every field.
     */
    public static String toJSON(List<FormDetails> formDetails) throws JSONException, JsonProcessingException {
        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>(formDetails.size());
        for (FormDetails details : formDetails) {
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("id", details.getId().toString());
            entry.put("name", details.getName());
            entry.put("numericVersion", details.getNumericVersion());
            entry.put("category", details.getCategory());
            entry.put("showCreationDate", details.getShowCreationDate());
            entry.put("filename", details.getFilename() == null ? null : details.getFilename().getPath());
            entry.put("allowUnscheduled", details.getAllowUnscheduled());
            entry.put("canAccess", details.getCanAccess());
            entry.put("filenameVersion", details.getFilenameVersion());
            entries.add(entry);
        }
        return MAPPER.writeValueAsString(entries);
    }
}
