/*
 * The three actions a manifest item can ask for, parsed by name.
 */
package com.renvaro.services.referencedata;

/**
 * What the device must do with a manifest item.
 */
public enum ManifestAction {
    Add,
    Update,
    Delete
}
