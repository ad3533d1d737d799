/*
 * Resource files land in the resource directory through the base class. This class adds a line
 * that copies the installed file into the working directory under its plain name, plus a matching
 * delete for when the item is removed.
 */
package com.renvaro.business.referenceupdate;

import com.renvaro.services.referencedata.ManifestItem;
import com.renvaro.utilities.ResourceFileManager;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 * Downloads a resource file, such as a form definition, into the resource directory and refreshes
 * its unversioned working copy.
 */
class ResourceFileDownload extends VersionedFileDownload {
    ResourceFileDownload(ManifestItem item, ReferenceUpdateRetrievalState state) {
        super(item, state);
    }

    @Override
    protected File getTargetDirectory() {
        return ResourceFileManager.getResourceDirectory();
    }

    @Override
    protected void writeFollowUpInstructions(Writer writer) throws IOException {
        // Copies from the target path, so this line relies on the file already being in place when
        // FileUpdater reaches it.
        FileUpdater.writeInstruction(writer, FileUpdater.Copy, getTargetFilePath(),
                new File(ResourceFileManager.getWorkingDirectory(), getFileName()));
    }

    @Override
    protected void writeRemovalFollowUpInstructions(Writer writer) throws IOException {
        // Deletes the same working-directory path that the Copy above writes to.
        FileUpdater.writeInstruction(writer, FileUpdater.Delete,
                new File(ResourceFileManager.getWorkingDirectory(), getFileName()));
    }
}
