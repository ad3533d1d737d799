/*
 * Reads the reference data manifest and downloads the files it lists. getManifest turns each
 * ManifestItem element of the reply into a ManifestItem, choosing the Archive subclass from the
 * file type. The two download methods fetch a file's transport bytes, either whole or as a range,
 * and the item's IsCompressed flag tells whether those bytes are gzip. Both downloads turn a null
 * conversion result into an empty array, so callers never get null.
 */
package com.renvaro.services.referencedata;

import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.FaultException;
import com.renvaro.services.InvalidResultException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.WcfServiceClient;

import org.w3c.dom.Element;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Reference Data service: the manifest and the transport bytes of its files.
 */
public class ReferenceDataServiceClient extends WcfServiceClient {
    public ReferenceDataServiceClient(URL url, boolean keepAliveHttps, String userName, String passToken) {
        super("ReferenceData", url, keepAliveHttps, userName, passToken);
    }

    /**
     * The manifest items; Archive items come as ArchiveManifestItem.
     */
    public List<ManifestItem> getManifest()
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        List<ManifestItem> items = new ArrayList<>();
        for (Element element : children(invoke("GetManifest"), "ManifestItem")) {
            // FileType is parsed before anything else because it decides which class is created.
            FileType fileType = toEnum(FileType.class, text(element, "FileType"), "GetManifest");
            ManifestItem item = fileType == FileType.Archive ? new ArchiveManifestItem() : new ManifestItem();
            item.setFileName(text(element, "FileName"));
            // Set again even for archives, whose constructor already did so; for other items this
            // is the only place the type is set.
            item.setFileType(fileType);
            item.setVersion(text(element, "Version"));
            item.setAction(toEnum(ManifestAction.class, text(element, "Action"), "GetManifest"));
            item.setFileSize(toLong(text(element, "FileSize"), "GetManifest"));
            item.setTransportSize(toInt(text(element, "TransportSize"), "GetManifest"));
            // IsCompressed is converted without an operation name, unlike the other typed fields.
            item.setIsCompressed(toBoolean(text(element, "IsCompressed")));
            item.setChecksum(text(element, "Checksum"));
            items.add(item);
        }
        return items;
    }

    /**
     * The whole transport bytes of a file. Fault 56004 or 56000 when it no longer exists.
     */
    public byte[] downloadReferenceDataItem(String fileName)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        byte[] data = toBytes(text(invoke("DownloadReferenceDataItem", param("fileName", fileName))), "DownloadReferenceDataItem");
        return data == null ? new byte[0] : data;
    }

    /**
     * Part of the transport bytes of a file.
     */
    public byte[] downloadReferenceDataItemPart(String fileName, int offset, int numberOfBytes)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        // offset and numberOfBytes are sent unchecked. For example, a transport size of 250000
        // read in parts of 100000 means offsets 0, 100000 and 200000, with the last part asking
        // for 50000.
        byte[] data = toBytes(text(invoke("DownloadReferenceDataItemPart",
                param("fileName", fileName), param("offset", offset), param("numberOfBytes", numberOfBytes))),
                "DownloadReferenceDataItemPart");
        return data == null ? new byte[0] : data;
    }
}
