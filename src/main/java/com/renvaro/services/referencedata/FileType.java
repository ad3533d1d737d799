/*
 * The five kinds of reference data file that a manifest item names, parsed by name.
 */
package com.renvaro.services.referencedata;

/**
 * Kind of a reference data file. The name is also the asset folder of bundled files.
 */
public enum FileType {
    Binary,
    Resource,
    Database,
    LaunchWidget,
    Archive
}
