/*
 * Mutable manifest entry that ReferenceDataServiceClient.getManifest fills from one ManifestItem
 * element; the name, version and file type come from ReferenceUpdateFile. The file size is a long
 * while the transport size is an int, so only the transport size is bounded by Integer.MAX_VALUE.
 * That bound matches the int offsets of the part download.
 */
package com.renvaro.services.referencedata;

/**
 * One entry of the reference data manifest: a file, what to do with it, and its sizes and
 * checksum (hex MD5 of the uncompressed bytes). The transport bytes are gzip when IsCompressed.
 */
public class ManifestItem extends ReferenceUpdateFile {
    private ManifestAction _action;
    private long _fileSize;
    private int _transportSize;
    private boolean _isCompressed;
    private String _checksum;

    public ManifestAction getAction() {
        return _action;
    }

    public void setAction(ManifestAction action) {
        _action = action;
    }

    public long getFileSize() {
        return _fileSize;
    }

    public void setFileSize(long fileSize) {
        _fileSize = fileSize;
    }

    public int getTransportSize() {
        return _transportSize;
    }

    public void setTransportSize(int transportSize) {
        _transportSize = transportSize;
    }

    public boolean getIsCompressed() {
        return _isCompressed;
    }

    public void setIsCompressed(boolean isCompressed) {
        _isCompressed = isCompressed;
    }

    public String getChecksum() {
        return _checksum;
    }

    public void setChecksum(String checksum) {
        _checksum = checksum;
    }
}
