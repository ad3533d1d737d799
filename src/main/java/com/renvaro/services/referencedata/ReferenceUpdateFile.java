/*
 * Base of ManifestItem that identifies a file by name and version, with an optional file type that
 * stays null when the two-argument constructor is used. toString gives the name followed by the
 * version in parentheses, for example data.db (3), and prints null for a missing part. There is no
 * equals, so instances compare by reference.
 */
package com.renvaro.services.referencedata;

/**
 * A reference data file by name and version.
 */
public class ReferenceUpdateFile {
    private String _fileName;
    private String _version;
    private FileType _fileType;

    public ReferenceUpdateFile() {
    }

    public ReferenceUpdateFile(String fileName, String version) {
        _fileName = fileName;
        _version = version;
    }

    public ReferenceUpdateFile(String fileName, String version, FileType fileType) {
        this(fileName, version);
        _fileType = fileType;
    }

    public String getFileName() {
        return _fileName;
    }

    public void setFileName(String fileName) {
        _fileName = fileName;
    }

    public String getVersion() {
        return _version;
    }

    public void setVersion(String version) {
        _version = version;
    }

    public FileType getFileType() {
        return _fileType;
    }

    public void setFileType(FileType fileType) {
        _fileType = fileType;
    }

    @Override
    public String toString() {
        return _fileName + " (" + _version + ")";
    }
}
