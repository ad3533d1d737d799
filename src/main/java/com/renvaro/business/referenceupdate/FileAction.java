/*
 * Base for the work done per item. It keeps the manifest item and the run-wide retrieval state,
 * which every action of one run shares, and leaves it to subclasses to turn the item into
 * execute-file lines. Nothing is applied here; FileUpdater performs the written lines later.
 */
package com.renvaro.business.referenceupdate;

import com.renvaro.services.referencedata.ManifestItem;

import java.io.IOException;
import java.io.Writer;

/**
 * The work a reference update does for one manifest item. Each action adds its instructions to
 * the update's execute file, which the FileUpdater then applies.
 */
public abstract class FileAction {
    private final ManifestItem _manifestItem;
    private final ReferenceUpdateRetrievalState _retrievalState;

    public FileAction(ManifestItem manifestItem, ReferenceUpdateRetrievalState retrievalState) {
        _manifestItem = manifestItem;
        _retrievalState = retrievalState;
    }

    public ManifestItem getManifestItem() {
        return _manifestItem;
    }

    public ReferenceUpdateRetrievalState getRetrievalState() {
        return _retrievalState;
    }

    /**
     * Writes this item's instructions, if any, to the execute file.
     */
    public abstract void writeInstruction(Writer writer) throws IOException;
}
