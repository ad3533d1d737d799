/*
 * Maps reference-data file names to files in three subdirectories of the application's data
 * directory, and converts between plain and versioned names. Every public lookup resolves its
 * directory through getDirectory, which creates the directory on first use and needs the data
 * directory to be available. Versioned names are parsed by versionIndex alone, so the validity
 * test, the version-stripping method and the version-extracting method always agree on which part
 * is the version. Resource lookups list the resource directory and keep the numerically highest
 * version for each plain name.
 */
package com.renvaro.utilities;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.services.referencedata.FileType;
import com.renvaro.services.referencedata.ReferenceUpdateFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Where reference data lives under the data directory: the resource directory (deployed files
 * under versioned names), the working directory (copies under unversioned names) and the
 * database directory (versioned database files).
 * <p>
 * A versioned name puts a numeric version before the extension: "Locations.xml" at version 3 is
 * "Locations.3.xml"; a name without an extension gets the version appended ("Data" gives
 * "Data.3").
 */
public final class ResourceFileManager {
    private static final String RESOURCE_DIRECTORY_NAME = "Resources";
    private static final String WORKING_DIRECTORY_NAME = "Working";
    private static final String DATABASE_DIRECTORY_NAME = "Databases";

    private ResourceFileManager() {
    }

    // ****************************************************************
    // DIRECTORIES (created when missing)
    // ****************************************************************

    public static File getResourceDirectory() {
        return getDirectory(RESOURCE_DIRECTORY_NAME);
    }

    public static File getWorkingDirectory() {
        return getDirectory(WORKING_DIRECTORY_NAME);
    }

    public static File getDatabaseDirectory() {
        return getDirectory(DATABASE_DIRECTORY_NAME);
    }

    /**
     * @throws IllegalStateException before the application has been created
     */
    private static File getDirectory(String name) {
        // Runs on every directory lookup, so each lookup throws the same IllegalStateException
        // until the data directory is available.
        File dataDirectory = ApplicationBase.getDataDirectory();
        if (dataDirectory == null) {
            throw new IllegalStateException("The data directory is not available before the application is created");
        }
        File directory = new File(dataDirectory, name);
        if (!directory.exists()) {
            // Creates missing parent directories too, so the subdirectory appears the first time
            // it is asked for.
            directory.mkdirs();
        }
        return directory;
    }

    // ****************************************************************
    // VERSIONED NAMES
    // ****************************************************************

    /**
     * True for "name.version.ext" and "name.version", where version is all digits and name is
     * not empty.
     */
    public static boolean isValidVersionedFileName(String fileName) {
        return versionIndex(fileName) >= 0;
    }

    /**
     * "name.3.ext" gives "name.ext" and "name.3" gives "name"; a name that is not versioned is
     * returned unchanged.
     */
    public static String getFileNameWithoutVersion(String fileName) {
        int start = versionIndex(fileName);
        if (start < 0) {
            return fileName;
        }
        // Removes the version and the dot before it. For "Locations.3.xml", start is 10 and end is
        // the dot at 11, giving "Locations" + ".xml". For "Data.3" there is no later dot, so only
        // "Data" remains.
        int end = fileName.indexOf('.', start);
        return end < 0 ? fileName.substring(0, start - 1) : fileName.substring(0, start - 1) + fileName.substring(end);
    }

    /**
     * "name.3.ext" gives "3"; null for a name that is not versioned.
     */
    public static String getVersionFromVersionedFileName(String fileName) {
        int start = versionIndex(fileName);
        if (start < 0) {
            return null;
        }
        int end = fileName.indexOf('.', start);
        // end is -1 only when the version is the last part: "Data.3" gives "3".
        return end < 0 ? fileName.substring(start) : fileName.substring(start, end);
    }

    /**
     * "Locations.xml" at "3" gives "Locations.3.xml". Only the last path segment is versioned.
     */
    public static String getVersionedFileName(String fileName, String version) {
        int slash = fileName.lastIndexOf('/');
        int dot = fileName.lastIndexOf('.');
        // No dot, or a dot only at the start of the last segment, means there is no extension.
        // "dir.v/Data" becomes "dir.v/Data.3" and ".cfg" becomes ".cfg.3".
        if (dot <= slash + 1) {
            return fileName + "." + version;
        }
        return fileName.substring(0, dot) + "." + version + fileName.substring(dot);
    }

    /**
     * The index where the version starts, or -1 when the name is not versioned. The version is
     * the next-to-last dot-separated part (or the last, for a name without an extension) and must
     * be all digits.
     */
    private static int versionIndex(String fileName) {
        if (fileName == null) {
            return -1;
        }
        int lastDot = fileName.lastIndexOf('.');
        // Rejects names with no dot or only a leading dot, such as ".3".
        if (lastDot <= 0) {
            return -1;
        }
        int previousDot = fileName.lastIndexOf('.', lastDot - 1);
        // The next-to-last part is tried first, and previousDot > 0 requires a non-empty name
        // before it. "a.3.4" takes "3" as its version, with plain name "a.4". ".3.xml" fails here
        // and then fails the digit test on "xml".
        if (previousDot > 0 && isDigits(fileName, previousDot + 1, lastDot)) {
            return previousDot + 1;
        }
        // Falls back to the last part for a name without an extension. "Data.3" gives index 5,
        // while "Locations.xml" fails both tests and gives -1.
        if (isDigits(fileName, lastDot + 1, fileName.length())) {
            return lastDot + 1;
        }
        return -1;
    }

    private static boolean isDigits(String text, int start, int end) {
        // An empty range is not a version, so "Data." and "a..xml" are not versioned.
        if (start >= end) {
            return false;
        }
        for (int i = start; i < end; i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // ****************************************************************
    // RESOURCE FILES
    // ****************************************************************

    /**
     * True when the resource directory holds a version of the file (or the file itself).
     */
    public static boolean resourceExists(String unversionedFileName) {
        return findResource(unversionedFileName) != null;
    }

    /**
     * The newest version in the resource directory of the file named without its version.
     */
    public static File getResourceFileName(String unversionedFileName) throws FileNotFoundException {
        // Throws instead of returning null and names the directory searched, so callers that need
        // the file always get a non-null result.
        File file = findResource(unversionedFileName);
        if (file == null) {
            throw new FileNotFoundException("No resource file for " + unversionedFileName + " in "
                    + getResourceDirectory());
        }
        return file;
    }

    /**
     * The resource directory's copy of the given file at the given version.
     */
    public static File getResourceFileName(ReferenceUpdateFile file) throws FileNotFoundException {
        // Looks only for the exact version named by the update file. A missing file, another
        // version or the plain unversioned file all give FileNotFoundException.
        File resource = new File(getResourceDirectory(), getVersionedFileName(file.getFileName(), file.getVersion()));
        if (!resource.isFile()) {
            throw new FileNotFoundException("Resource file " + resource + " does not exist");
        }
        return resource;
    }

    /**
     * The working directory's copy of the file named without its version.
     */
    public static File getWorkingResourceFileName(String unversionedFileName) throws FileNotFoundException {
        // The working copy has no version in its name, so it is looked up directly by the name
        // given.
        File file = new File(getWorkingDirectory(), unversionedFileName);
        if (!file.isFile()) {
            throw new FileNotFoundException("Working file " + file + " does not exist");
        }
        return file;
    }

    /**
     * Every file in the resource directory with a versioned name, by unversioned name and
     * version; where several versions of one file are present, only the newest.
     */
    public static List<ReferenceUpdateFile> getResourceFiles() {
        // LinkedHashMap keeps each plain name in the order it is first met while listing, so the
        // result follows the order of listFiles.
        Map<String, String> newest = new LinkedHashMap<>();
        File[] files = getResourceDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // Directories and files without a version, such as a plain "Locations.xml", are
                // left out of the result.
                if (!file.isFile() || !isValidVersionedFileName(name)) {
                    continue;
                }
                String unversioned = getFileNameWithoutVersion(name);
                String version = getVersionFromVersionedFileName(name);
                String known = newest.get(unversioned);
                // The strict comparison keeps whichever file was listed first when two versions
                // are numerically equal, such as "7" and "07".
                if (known == null || compareVersions(version, known) > 0) {
                    newest.put(unversioned, version);
                }
            }
        }
        List<ReferenceUpdateFile> result = new ArrayList<>(newest.size());
        for (Map.Entry<String, String> entry : newest.entrySet()) {
            result.add(new ReferenceUpdateFile(entry.getKey(), entry.getValue(), FileType.Resource));
        }
        return result;
    }

    /**
     * Scans the whole directory on every call and keeps the highest-versioned match. A file named
     * exactly as asked counts only while no versioned match has been found, so "Data.2" beats a
     * plain "Data" in either listing order.
     */
    private static File findResource(String unversionedFileName) {
        File[] files = getResourceDirectory().listFiles();
        // listFiles gives null when the directory cannot be listed, and that is treated as no
        // resource.
        if (files == null) {
            return null;
        }
        File best = null;
        String bestVersion = null;
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            String name = file.getName();
            if (isValidVersionedFileName(name) && getFileNameWithoutVersion(name).equals(unversionedFileName)) {
                String version = getVersionFromVersionedFileName(name);
                if (bestVersion == null || compareVersions(version, bestVersion) > 0) {
                    best = file;
                    bestVersion = version;
                }
            } else if (best == null && name.equals(unversionedFileName)) {
                best = file;
            }
        }
        return best;
    }

    private static int compareVersions(String first, String second) {
        // Compares numerically with BigInteger, so "10" ranks above "9" and versions too long for
        // a long still compare. Both arguments come from names that versionIndex accepted and are
        // all digits, so the parse does not throw.
        return new BigInteger(first).compareTo(new BigInteger(second));
    }
}
