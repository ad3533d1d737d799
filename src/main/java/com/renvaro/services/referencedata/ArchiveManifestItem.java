/*
 * ManifestItem whose file type is already Archive when it is constructed.
 */
package com.renvaro.services.referencedata;

/**
 * A manifest item of FileType Archive.
 */
public class ArchiveManifestItem extends ManifestItem {
    public ArchiveManifestItem() {
        setFileType(FileType.Archive);
    }
}
