/*
 * Minimal view of a loaded form definition that exposes only its name.
 */
package com.renvaro.business.forms;

/**
 * A loaded form definition.
 */
public interface IFormDefinition {
    String getName();
}
