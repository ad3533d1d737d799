/*
 * Reads a form definition's identity and flags from an XML DOM document and exposes them through
 * getters. loadFromXml must run first; until then the getters return null, zero or false. A later
 * call overwrites every field from the new document.
 */
package com.renvaro.business.forms;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.UUID;

/**
 * A form definition read from the XML Form element of a form file: id, name, version, category,
 * whether the creation date is shown and whether unscheduled tasks may use it.
 */
public class BasicFormDefinition implements IFormDefinition {
    private UUID _id;
    private String _name;
    private int _version;
    private String _category;
    private boolean _showCreationDate;
    private boolean _allowUnscheduled;

    public BasicFormDefinition() {
    }

    /**
     * The document element must be Form with at least id, name and version. As in the form
     * scan, the last Usage element decides allowUnscheduled.
     */
    public void loadFromXml(Document document) {
        // The tag name is compared exactly, with case significant, so a root element named
        // anything but Form is rejected.
        Element form = document.getDocumentElement();
        if (form == null || !form.getTagName().equals("Form")) {
            throw new IllegalArgumentException("The form definition has no Form element");
        }

        // A missing or malformed id makes UUID.fromString throw IllegalArgumentException. A
        // missing or non-numeric version makes parseInt throw NumberFormatException. Fields
        // assigned before the failure keep their new values.
        _id = UUID.fromString(form.getAttribute("id"));
        _name = form.getAttribute("name");
        _version = Integer.parseInt(form.getAttribute("version"));
        // hasAttribute is checked so that an absent category reads as null rather than as
        // getAttribute's empty result.
        _category = form.hasAttribute("category") ? form.getAttribute("category") : null;
        // parseBoolean returns true only for "true" in any letter case. An absent or different
        // value gives false.
        _showCreationDate = Boolean.parseBoolean(form.getAttribute("showCreationDate"));

        // getElementsByTagName searches all descendants in document order, not only direct
        // children, so a nested Usage element counts too.
        NodeList usages = form.getElementsByTagName("Usage");
        _allowUnscheduled = false;
        for (int i = 0; i < usages.getLength(); i++) {
            // Each Usage overwrites the flag, so only the last one counts: unscheduled="true"
            // followed by unscheduled="false" ends as false, and no Usage at all leaves false.
            _allowUnscheduled = Boolean.parseBoolean(((Element) usages.item(i)).getAttribute("unscheduled"));
        }
    }

    public UUID getId() {
        return _id;
    }

    @Override
    public String getName() {
        return _name;
    }

    public int getVersion() {
        return _version;
    }

    public String getCategory() {
        return _category;
    }

    public boolean getShowCreationDate() {
        return _showCreationDate;
    }

    public boolean getAllowUnscheduled() {
        return _allowUnscheduled;
    }
}
