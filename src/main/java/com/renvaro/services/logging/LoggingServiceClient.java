/*
 * Sends device logs to the Logging service in two steps. uploadLog sends a whole compressed log
 * and gets back the id of the entry the server made. addLogEntryAttachment then attaches files to
 * that entry by that id, so attachments can only be sent after the upload they belong to has
 * returned its id.
 */
package com.renvaro.services.logging;

import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.FaultException;
import com.renvaro.services.InvalidResultException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.WcfServiceClient;

import java.net.URL;

/**
 * Client of the Logging service: uploads device logs and their attachments.
 */
public class LoggingServiceClient extends WcfServiceClient {
    public LoggingServiceClient(URL url, boolean keepAliveHttps, String userName, String passToken) {
        super("Logging", url, keepAliveHttps, userName, passToken);
    }

    /**
     * Uploads one gzip-compressed log and returns the id of the log entry made for it.
     */
    public String uploadLog(String environment, String userName, byte[] logData)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        return text(invoke("UploadLog",
                param("environment", environment),
                param("userName", userName),
                param("logData", logData)));
    }

    /**
     * Adds a file to an uploaded log entry.
     */
    public void addLogEntryAttachment(String logEntryId, String originalFileName, byte[] data)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        // The reply is not read; the call succeeds when invoke returns without throwing.
        invoke("AddLogEntryAttachment",
                param("logEntryId", logEntryId),
                param("originalFileName", originalFileName),
                param("data", data));
    }
}
