/*
 * Places launch widget files in their own folder under the app's data directory, created on first
 * use; everything else comes from VersionedFileDownload.
 */
package com.renvaro.business.referenceupdate;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.services.referencedata.ManifestItem;

import java.io.File;

/**
 * Downloads a launch widget file into the "LaunchWidgets" directory under the data directory.
 */
class LaunchWidgetFileDownload extends VersionedFileDownload {
    static final String LaunchWidgetsDirectoryName = "LaunchWidgets";

    LaunchWidgetFileDownload(ManifestItem item, ReferenceUpdateRetrievalState state) {
        super(item, state);
    }

    @Override
    protected File getTargetDirectory() {
        File directory = new File(ApplicationBase.getDataDirectory(), LaunchWidgetsDirectoryName);
        // Checked on every call, so a folder deleted between runs is recreated.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }
}
