/*
 * Overrides only the target directory, leaving downloading, version checks and instruction writing
 * to VersionedFileDownload.
 */
package com.renvaro.business.referenceupdate;

import com.renvaro.services.referencedata.ManifestItem;
import com.renvaro.utilities.ResourceFileManager;

import java.io.File;

/**
 * Downloads a database file into the database directory.
 */
class DatabaseFileDownload extends VersionedFileDownload {
    DatabaseFileDownload(ManifestItem item, ReferenceUpdateRetrievalState state) {
        super(item, state);
    }

    @Override
    protected File getTargetDirectory() {
        return ResourceFileManager.getDatabaseDirectory();
    }
}
