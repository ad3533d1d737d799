package com.renvaro.business.referenceupdate;

import com.renvaro.common.FileUtility;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.services.referencedata.ReferenceUpdateFile;
import com.renvaro.utilities.EventLog;
import com.renvaro.utilities.ResourceFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the working-directory copies of the reference files in step with the bundled resource
 * copies.
 */
public class ReferenceDataIntegrityUtils {
	private static final boolean MD5_VERIFICATION_ENABLED = true;
	private static final String TAG = ReferenceDataIntegrityUtils.class.getSimpleName();

	/**
	 * @return - true if there was a serious problem and the working directory needs to be refreshed.
	 * A value of false indicates that the check was successful and the working directory doesn't
	 * need to be refreshed.
	 */
	public static boolean isDirectoryRefreshRequired() {
		// Every listed resource file is hashed and compared, and it is copied again when its copy
		// is missing, differs, or cannot be hashed. Returns true only when such a copy fails.
		Long startTime = System.currentTimeMillis();

		List<ReferenceUpdateFile> resourceFiles = ResourceFileManager.getResourceFiles();

		// Keyed by bare file name. If two files share a name, the later entry wins.
		HashMap<String, File> lookup = new HashMap<String, File>();
		for (File f : ResourceFileManager.getWorkingDirectory().listFiles()) {
			lookup.put(f.getName(), f);
		}

		for (ReferenceUpdateFile currentFile : resourceFiles) {
			// The expected name may include a path, so only its last segment is used to match the
			// keys.
			File wdFile = lookup.get(new File(currentFile.getFileName()).getName());
			if (wdFile != null) {
				DigestInputStream dis = null;
				try {
					// Reused for both reads. Its size only sets the chunk length, not the result.
					byte[] buffer = new byte[8192];
					MessageDigest md = MessageDigest.getInstance("MD5");
					InputStream is = new FileInputStream(wdFile);
					dis = new DigestInputStream(is, md);
					// Read the whole stream so the digest covers the file's content
					while (dis.read(buffer) != -1) {
					}
					// Valid only after the loop has read to end of stream.
					byte[] wdMd5Sum = md.digest();
					dis.close();

					/*
					 * Calculate the MD5 sum of the resource copy - if different then we need to refresh the
					 * working directory copy of the file.
					 */
					File resourceFile = ResourceFileManager.getResourceFileName(currentFile);
					md = MessageDigest.getInstance("MD5");
					is = new FileInputStream(resourceFile);
					dis = new DigestInputStream(is, md);
					while (dis.read(buffer) != -1) {
					}
					byte[] resMd5Sum = md.digest();
					dis.close();

					// Matching sums skip the copy below. Any other outcome falls through to it.
					if (Arrays.equals(wdMd5Sum, resMd5Sum)) {
						continue;
					} else {
						EventLog.addLogEntry(LogSeverity.Warning, "Found file for " + currentFile.getFileName()
								+ " but MD5 sum did not match");
					}
				} catch (Exception e) {
					// A hashing failure is logged and treated like a mismatch, so the file is
					// copied again.
					EventLog.addLogEntry(LogSeverity.Error, "Found file for " + currentFile.getFileName()
							+ " but got exception " + e.getClass() + " and message " + e.getMessage());
				} finally {
					if (dis != null) {
						try {
							dis.close();
						} catch (IOException e) {
						}
					}
				}
			}

			// E.g. Expecting to find WD7.zip but it's not present - copy from resources
			try {
				// Reached when the file is missing, differs, or could not be hashed.
				File resourceFile = ResourceFileManager.getResourceFileName(currentFile);
				File workingDirectoryFile = new File(ResourceFileManager.getWorkingDirectory(), currentFile.getFileName());
				EventLog.addLogEntry(LogSeverity.Trace, String.format(
						"Copying %1$s (%2$s) from %3$s to %4$s",
						currentFile.getFileName(),
						currentFile.getVersion(),
						resourceFile,
						workingDirectoryFile));
				FileUtility.copy(resourceFile, workingDirectoryFile);
			} catch (Exception e) {
				// The first failed copy ends the check, and later files are not visited.
				return true;
			}
		}

		Long endTime = System.currentTimeMillis();
		// Logged only when every file passed or was copied.
		EventLog.addLogEntry(LogSeverity.Information, "Checking ref data integrity took: " + (endTime - startTime)
				+ "msec");
		return false;
	}

	public static void refreshWorkingDirectory() throws IOException {
		EventLog.addLogEntry(TAG, LogSeverity.Trace, "Refreshing working directory...");
		// Ensure that no files in working directory are left.
		FileUtility.delete(ResourceFileManager.getWorkingDirectory(), true);
		// Recreated after the recursive delete so the copies below have a target directory.
		ResourceFileManager.getWorkingDirectory().mkdir();

		List<ReferenceUpdateFile> resourceFiles = ResourceFileManager.getResourceFiles();
		for (ReferenceUpdateFile currentFile : resourceFiles) {
			File resourceFile = ResourceFileManager.getResourceFileName(currentFile);
			File workingDirectoryFile = new File(ResourceFileManager.getWorkingDirectory(), currentFile.getFileName());
			EventLog.addLogEntry(TAG, LogSeverity.Trace, String.format(
					"Copying %1$s (%2$s) from %3$s to %4$s",
					currentFile.getFileName(),
					currentFile.getVersion(),
					resourceFile,
					workingDirectoryFile));
			// A failure here throws out of the loop and leaves the directory partly filled.
			FileUtility.copy(resourceFile, workingDirectoryFile);
		}
		EventLog.addLogEntry(TAG, LogSeverity.Trace, "Refresh completed.");
	}
}
