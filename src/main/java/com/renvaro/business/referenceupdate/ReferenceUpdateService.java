/*
 * Drives a whole reference update run from runUpdate. update fetches the manifest and sorts items
 * into skipped, removed, up to date and to download. It then downloads in order, writes removal
 * lines before install lines, and applies them through FileUpdater. Per-file progress lives in a
 * shared list of ReferenceFile entries that getReferenceFiles copies for other threads. _runLock
 * keeps runs one at a time, and every run ends by firing the completed listeners, whether it
 * succeeded, failed or was cancelled.
 */
package com.renvaro.business.referenceupdate;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.comms.CommsScheduler;
import com.renvaro.business.comms.GetReferenceDataManifestCommsRequest;
import com.renvaro.common.EventListenerSupportBase;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.services.referencedata.FileType;
import com.renvaro.services.referencedata.ManifestAction;
import com.renvaro.services.referencedata.ManifestItem;
import com.renvaro.utilities.EventLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Brings the device's reference data up to date with the reference data service. A run gets the
 * manifest, downloads each new or changed item (resuming partial downloads), writes every item's
 * instructions to an execute file, has a FileUpdater apply them, and then tells the completed
 * listeners (e.g. the FormManager, which rescans the forms).
 */
public class ReferenceUpdateService {
    private static final String TAG = "ReferenceUpdate.Service";
    private static final String UpdateDirectoryName = "ReferenceUpdate";
    private static final String ExecuteFileName = "update.execute";

    /**
     * The anonymous fireEvent routes each delivery to onReferenceUpdateCompleted.
     */
    private final EventListenerSupportBase<ReferenceUpdateCompletedEventListener, ReferenceUpdateCompletionDetails> _completedListeners =
            new EventListenerSupportBase<ReferenceUpdateCompletedEventListener, ReferenceUpdateCompletionDetails>() {
                @Override
                public void fireEvent(ReferenceUpdateCompletedEventListener listener, ReferenceUpdateCompletionDetails details) {
                    listener.onReferenceUpdateCompleted(details);
                }
            };

    private final Object _runLock = new Object();
    /**
     * Synchronized because other threads read progress while a run updates it; iteration still
     * needs an explicit lock on the list.
     */
    private final List<ReferenceFile> _referenceFiles = Collections.synchronizedList(new ArrayList<ReferenceFile>());

    /**
     * The directory downloads and the execute file are kept in between runs.
     */
    public static File getUpdateDirectory() {
        return new File(ApplicationBase.getDataDirectory(), UpdateDirectoryName);
    }

    public void registerCompletedListener(ReferenceUpdateCompletedEventListener listener) {
        _completedListeners.registerListener(listener);
    }

    /**
     * The files of the current or last run with their status.
     */
    public List<ReferenceFile> getReferenceFiles() {
        // A copy taken under the list's lock, so callers can iterate it while the run goes on.
        synchronized (_referenceFiles) {
            return new ArrayList<ReferenceFile>(_referenceFiles);
        }
    }

    /**
     * Runs an update on the calling thread and returns its outcome, which the completed listeners
     * are also given. Concurrent calls wait for the running one.
     */
    public ReferenceUpdateCompletionDetails runUpdate() {
        synchronized (_runLock) {
            // Cleared first so the list shows only the current run.
            _referenceFiles.clear();
            ReferenceUpdateCompletionDetails details;
            try {
                details = update();
            } catch (DownloadCancelledException e) {
                details = new ReferenceUpdateCompletionDetails(false, true, 0, null);
            } catch (Exception e) {
                EventLog.logException(TAG, LogSeverity.Error, e, "Reference Update :: update failed");
                details = new ReferenceUpdateCompletionDetails(false, false, 0, e);
            }
            EventLog.addLogEntry(TAG, LogSeverity.Information, details.toString());
            // Listeners run on this thread while the lock is still held, so a concurrent runUpdate
            // also waits for them.
            _completedListeners.fireEvent(details);
            return details;
        }
    }

    private List<ManifestItem> getManifest() throws Exception {
        GetReferenceDataManifestCommsRequest request = new GetReferenceDataManifestCommsRequest();
        try {
            CommsScheduler.Instance.send(request);
            // Cancellation is checked before success, so a cancelled request is never reported as
            // a failure.
            if (request.getCancelled()) {
                throw new DownloadCancelledException();
            }
            if (!request.getSucceeded()) {
                Throwable error = request.getException();
                throw new DownloadFailedException("The reference data manifest could not be retrieved", error, request.getCanRetry());
            }
            return request.getManifestItems();
        } finally {
            // Closed on every path, including both throws above.
            request.close();
        }
    }

    private ReferenceUpdateCompletionDetails update() throws Exception {
        List<ManifestItem> items = getManifest();
        // One state, and so one download folder, serves all the items of the run.
        ReferenceUpdateRetrievalState state = new ReferenceUpdateRetrievalState(getUpdateDirectory(), true);

        List<FileDownload> downloads = new ArrayList<FileDownload>();
        List<VersionedFileDownload> removals = new ArrayList<VersionedFileDownload>();
        List<ReferenceFile> changedFiles = new ArrayList<ReferenceFile>();

        for (ManifestItem item : items) {
            // Every manifest item gets an entry, even the ones skipped below, so the list reflects
            // the whole manifest.
            ReferenceFile file = new ReferenceFile(item.getFileName(), item.getVersion(), item.getFileType(), new DateTime());
            file.setStatus(ReferenceFileUpdateStatus.Pending);
            _referenceFiles.add(file);

            // Binary items are marked Failed but neither end the run nor count as changed.
            if (item.getFileType() == FileType.Binary) {
                EventLog.addLogEntry(TAG, LogSeverity.Warning, "Reference Update :: binary item not supported: " + item.getFileName());
                file.setStatus(ReferenceFileUpdateStatus.Failed);
                continue;
            }

            VersionedFileDownload download = (VersionedFileDownload) FileDownload.create(item, state);
            // Removals are not downloaded; their entry stays Pending until the end, which is how
            // the final loop tells them apart.
            if (item.getAction() == ManifestAction.Delete) {
                removals.add(download);
                changedFiles.add(file);
                continue;
            }

            // Items already at the manifest version are neither downloaded nor counted.
            if (isUpToDate(download, item)) {
                file.setStatus(ReferenceFileUpdateStatus.UpToDate);
                continue;
            }
            downloads.add(download);
            changedFiles.add(file);
        }

        // Tracks the position of the current download so a refused archive can be nulled in place;
        // set does not change the list's size, so the for-each keeps going.
        int index = 0;
        for (FileDownload download : downloads) {
            ReferenceFile file = findFile(download.getManifestItem());
            file.setStatus(ReferenceFileUpdateStatus.Downloading);
            try {
                download.get();
                file.setStatus(ReferenceFileUpdateStatus.Downloaded);
            } catch (ArchivesNotSupportedException e) {
                EventLog.addLogEntry(TAG, LogSeverity.Warning, "Reference Update :: " + e.getMessage());
                file.setStatus(ReferenceFileUpdateStatus.Failed);
                // The file is dropped from the count and its slot is nulled, so no instruction is
                // written for it while the other items continue.
                changedFiles.remove(file);
                downloads.set(index, null);
            } catch (Exception e) {
                file.setStatus(ReferenceFileUpdateStatus.Failed);
                throw e;
            } finally {
                // Each download is closed whether or not it succeeded.
                download.close();
            }
            index++;
        }

        File executeFile = new File(getUpdateDirectory(), ExecuteFileName);
        // FileWriter truncates, so each run writes a fresh execute file, with removals written
        // before installs.
        try (Writer writer = new BufferedWriter(new FileWriter(executeFile))) {
            for (VersionedFileDownload removal : removals) {
                removal.writeRemoveInstruction(writer);
            }
            for (FileDownload download : downloads) {
                if (download != null) {
                    download.writeInstruction(writer);
                }
            }
        }

        FileUpdater updater = new FileUpdater(executeFile);
        try {
            // A cancelled FileUpdater returns false, which becomes the same cancelled outcome as a
            // cancelled download.
            if (!updater.run()) {
                throw new DownloadCancelledException();
            }
        } finally {
            updater.close();
        }

        // Removals still Pending become Deleted and downloaded items become Updated. For example,
        // five items with one binary, one delete, one up to date and two downloads, one of them a
        // refused archive, give a count of 2.
        for (ReferenceFile file : changedFiles) {
            file.setStatus(file.getStatus() == ReferenceFileUpdateStatus.Pending
                    ? ReferenceFileUpdateStatus.Deleted : ReferenceFileUpdateStatus.Updated);
        }
        return new ReferenceUpdateCompletionDetails(true, false, changedFiles.size(), null);
    }

    /**
     * True when the local copy already has the manifest's version.
     */
    private static boolean isUpToDate(FileDownload download, ManifestItem item) {
        try {
            // A manifest item without a version is never up to date, so it is always downloaded.
            return item.getVersion() != null && item.getVersion().equals(download.getVersion());
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    private ReferenceFile findFile(ManifestItem item) {
        synchronized (_referenceFiles) {
            for (ReferenceFile file : _referenceFiles) {
                // Matches by file name and returns the first hit, so two manifest items with the
                // same name share one entry.
                if (file.getName().equals(item.getFileName())) {
                    return file;
                }
            }
        }
        throw new IllegalStateException("No reference file for " + item.getFileName());
    }
}
