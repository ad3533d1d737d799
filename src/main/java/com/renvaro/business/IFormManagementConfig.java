package com.renvaro.business;

import com.renvaro.business.forms.IFormDefinition;
import com.renvaro.business.forms.exceptions.UnknownFormException;

import java.io.File;
import java.io.IOException;

/**
 * Supplied by the application to the FormManager: the extension of form definition files and the
 * loader that turns one such file into a form definition.
 */
public interface IFormManagementConfig {
    /**
     * The extension of form definition files, including the leading dot, e.g. ".htmlform".
     */
    String getFormDefinitionFileExtension();

    IFormDefinition loadFormDefinition(File file) throws UnknownFormException, IOException;
}
