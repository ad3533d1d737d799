/*
 * Reads an .htmlform page as text, cuts out the first <Form ...>...</Form> element and parses that
 * fragment alone as XML into a BasicFormDefinition. A page without the element, or whose element
 * fails to parse or load, ends as UnknownFormException naming the file, while read errors pass up
 * as IOException.
 */
package com.renvaro.selfservice;

import com.renvaro.business.IFormManagementConfig;
import com.renvaro.business.forms.BasicFormDefinition;
import com.renvaro.business.forms.IFormDefinition;
import com.renvaro.business.forms.exceptions.UnknownFormException;
import com.renvaro.common.FileUtility;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * The app's forms are HTML pages ("*.htmlform") that carry their definition in a
 * &lt;Form ...&gt;...&lt;/Form&gt; element.
 */
public class HtmlFormManagementConfig implements IFormManagementConfig {

    @Override
    public String getFormDefinitionFileExtension() {
        return ".htmlform";
    }

    @Override
    public IFormDefinition loadFormDefinition(File file) throws UnknownFormException, IOException {
        String page = FileUtility.readAllText(file);
        int start = page.indexOf("<Form");
        // The close tag is sought only from the opening tag on; with start at -1 the search covers
        // the whole page, so the check below must test both indexes.
        int end = page.indexOf("</Form>", start);
        if (start < 0 || end < 0) {
            throw new UnknownFormException("No form definition in " + file.getName());
        }
        try {
            BasicFormDefinition definition = new BasicFormDefinition();
            definition.loadFromXml(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(page.substring(start, end + "</Form>".length())))));
            return definition;
        } catch (Exception e) {
            throw new UnknownFormException("The form definition in " + file.getName() + " could not be read", e);
        }
    }
}
