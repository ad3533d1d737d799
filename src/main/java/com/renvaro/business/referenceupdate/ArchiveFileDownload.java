/*
 * Specialises a versioned download for zip archives. The base class does the download itself. This
 * class adds a guard that refuses archives when the run disallows them, plus the extra
 * execute-file lines that copy the archive to the working directory and unpack it. The removal
 * lines undo both the working copy and the unpacked folder.
 */
package com.renvaro.business.referenceupdate;

import com.renvaro.common.FileUtility;
import com.renvaro.exceptions.InvalidDataException;
import com.renvaro.services.referencedata.ArchiveManifestItem;
import com.renvaro.utilities.ResourceFileManager;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads a zip archive into the resource directory, like a resource, and unpacks it into a
 * folder of the working directory named after the archive (e.g. "WD7.zip" into "WD7").
 */
class ArchiveFileDownload extends VersionedFileDownload {
    ArchiveFileDownload(ArchiveManifestItem item, ReferenceUpdateRetrievalState state) {
        super(item, state);
    }

    @Override
    protected File getTargetDirectory() {
        return ResourceFileManager.getResourceDirectory();
    }

    private File getExtractDirectory() {
        // Derived from the file name alone, so installing and removing the same archive point at
        // the same folder.
        return new File(ResourceFileManager.getWorkingDirectory(),
                FileUtility.getNameWithoutExtension(new File(getFileName())));
    }

    /**
     * Refused with ArchivesNotSupportedException when the run does not take archives.
     */
    @Override
    public void get() throws ArchivesNotSupportedException, DownloadCancelledException, DownloadFailedException,
            InvalidDataException, IOException, NoSuchAlgorithmException {
        // Checked before super.get, so a refused archive never starts downloading.
        if (!getRetrievalState().getArchivesSupported()) {
            throw new ArchivesNotSupportedException("Archives are not supported: " + getFileName());
        }
        super.get();
    }

    @Override
    protected void writeFollowUpInstructions(Writer writer) throws IOException {
        FileUpdater.writeInstruction(writer, FileUpdater.Copy, getTargetFilePath(),
                new File(ResourceFileManager.getWorkingDirectory(), getFileName()));
        // Unpacks from the target path rather than from the working copy; FileUpdater's Extract
        // first deletes this folder, so old contents do not survive.
        FileUpdater.writeInstruction(writer, FileUpdater.Extract, getTargetFilePath(), getExtractDirectory());
    }

    @Override
    protected void writeRemovalFollowUpInstructions(Writer writer) throws IOException {
        FileUpdater.writeInstruction(writer, FileUpdater.Delete,
                new File(ResourceFileManager.getWorkingDirectory(), getFileName()));
        FileUpdater.writeInstruction(writer, FileUpdater.Delete, getExtractDirectory());
    }
}
