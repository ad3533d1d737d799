/*
 * Manages one reference data file that is kept in a single target directory, possibly in several
 * numbered versions. Each version lives under its own name, built by ResourceFileManager from the
 * manifest's file name and version. The paths come first: the download path and the final target
 * path share the same versioned name. The newest existing version is found by scanning the target
 * directory. The write*Instruction methods then emit Move and Delete lines through FileUpdater
 * into an execute file. Subclasses supply the target directory and any follow-up instructions.
 */
package com.renvaro.business.referenceupdate;

import com.renvaro.services.referencedata.ManifestItem;
import com.renvaro.utilities.ResourceFileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;

/**
 * A download of a file kept under a versioned name ("name.version.ext") in one directory. The file
 * is downloaded under that name into the update's download directory; its instructions move it
 * into the target directory and remove the older versions of the same file.
 */
abstract class VersionedFileDownload extends FileDownload {
    VersionedFileDownload(ManifestItem item, ReferenceUpdateRetrievalState state) {
        super(item, state);
    }

    /**
     * The directory the file is kept in.
     */
    protected abstract File getTargetDirectory();

    /**
     * Writes the instructions that follow the file being put in place, e.g. refreshing a working
     * copy. The default writes none.
     */
    protected void writeFollowUpInstructions(Writer writer) throws IOException {
    }

    /**
     * Writes the instructions that follow the file being removed. The default writes none.
     */
    protected void writeRemovalFollowUpInstructions(Writer writer) throws IOException {
    }

    @Override
    public String getFileName() {
        return getManifestItem().getFileName();
    }

    @Override
    public File getDownloadFile() {
        return new File(getRetrievalState().getDownloadDirectory(),
                ResourceFileManager.getVersionedFileName(getFileName(), getManifestItem().getVersion()));
    }

    @Override
    public File getTargetFilePath() {
        return new File(getTargetDirectory(),
                ResourceFileManager.getVersionedFileName(getFileName(), getManifestItem().getVersion()));
    }

    /**
     * The newest local version of the file.
     */
    @Override
    public File getExistingFilePath() throws FileNotFoundException {
        File newest = null;
        // Starting at -1 means any parsed version, including 0, replaces the initial null.
        long newestVersion = -1;
        File[] files = getTargetDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && ResourceFileManager.isValidVersionedFileName(file.getName())
                        && ResourceFileManager.getFileNameWithoutVersion(file.getName()).equals(getFileName())) {
                    // Versions are compared as numbers, so "name.10" beats "name.9", which a
                    // string comparison would not.
                    long version = Long.parseLong(ResourceFileManager.getVersionFromVersionedFileName(file.getName()));
                    if (version > newestVersion) {
                        newest = file;
                        newestVersion = version;
                    }
                }
            }
        }
        // A directory that is missing, unreadable or holds no matching file ends here, so callers
        // such as getVersion see a FileNotFoundException rather than null.
        if (newest == null) {
            throw new FileNotFoundException("No local copy of " + getFileName() + " in " + getTargetDirectory());
        }
        return newest;
    }

    @Override
    public String getVersion() throws FileNotFoundException {
        return ResourceFileManager.getVersionFromVersionedFileName(getExistingFilePath().getName());
    }

    @Override
    public void writeAddInstruction(Writer executeFile) throws IOException {
        FileUpdater.writeInstruction(executeFile, FileUpdater.Move, getDownloadFile(), getTargetFilePath());
        writeFollowUpInstructions(executeFile);
    }

    @Override
    public void writeUpdateInstruction(Writer executeFile) throws IOException {
        // Old versions are deleted before the new one is moved in. The target path is excluded, so
        // a file already present under the incoming version's name is never deleted here.
        writeDeleteVersionsInstruction(executeFile, getTargetFilePath());
        writeAddInstruction(executeFile);
    }

    /**
     * For an item the manifest marks Delete: removes every local version of the file and what
     * was made from it.
     */
    void writeRemoveInstruction(Writer executeFile) throws IOException {
        // Passing null as the version to keep removes every matching version, the current one
        // included.
        writeDeleteVersionsInstruction(executeFile, null);
        writeRemovalFollowUpInstructions(executeFile);
    }

    /**
     * Removes every local version of the file except the one given (none when null).
     */
    private void writeDeleteVersionsInstruction(Writer executeFile, File keep) throws IOException {
        // listFiles returns null when the directory is missing or cannot be read. In that case no
        // Delete lines are written.
        File[] files = getTargetDirectory().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only regular files are matched whose versioned name parses and whose base name
            // equals this item's file name. Versions of other files in the same directory are left
            // alone.
            if (file.isFile() && !file.equals(keep)
                    && ResourceFileManager.isValidVersionedFileName(file.getName())
                    && ResourceFileManager.getFileNameWithoutVersion(file.getName()).equals(getFileName())) {
                FileUpdater.writeInstruction(executeFile, FileUpdater.Delete, file);
            }
        }
    }
}
