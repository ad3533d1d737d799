/*
 * Downloads a reference data file one block at a time with a single request object that is sent
 * again for each block. The caller sets the offset and byte count, sends, reads getFileContent,
 * then moves the offset and sends again. Each send builds a fresh ReferenceDataServiceClient and
 * asks downloadReferenceDataItemPart for that range. Service faults go to sendFailed with a retry
 * flag.
 */
package com.renvaro.business.comms;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.R;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceLocator;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.auth.NewUserCredentials;
import com.renvaro.business.config.ConfigSettings;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.FaultException;
import com.renvaro.services.InvalidResultException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.referencedata.ReferenceDataServiceClient;

import java.io.IOException;
import java.net.URL;

/**
 * Communications request to download one block of a reference data file. The same request may be sent again for each block after setting its offset and length.
 */
public class DownloadReferenceDataItemPartCommsRequest extends CommsRequest {
    private final String _fileName;
    /**
     * Zero until set. Neither setter checks its value, so any int, including a negative one,
     * reaches the service as given.
     */
    private int _fileOffset;
    private int _numberOfBytes;
    private byte[] _fileContent;

    /**
     * Initialises a new instance.
     *
     * @param fileName The name of the reference data file.
     */
    public DownloadReferenceDataItemPartCommsRequest(String fileName) {
        super(ApplicationBase.getGlobalContext().getString(R.string.business_download_reference_data_item_part), CommsDirection.Request, 30);

        // The target must connect before this request can be sent.
        setConnectOnSend(true);
        _fileName = fileName;
    }

    /**
     * Performs the comms request.
     */
    @Override
    public void doAction() throws RequestedServiceNotAvailableException, ServiceUnavailableException, InvalidResultException, IOException {
        URL serviceAddress = new URL(ServiceLocator.Instance.getServiceAddress("Reference Data"));

        // The current user name and pass token are handed to the client as they stand at the time
        // of sending. Without credentials the call goes out anonymously and the service rejects it.
        NewUserCredentials credentials = NewAuthenticator.getInstance().getCurrentCredentials();
        ReferenceDataServiceClient webService = new ReferenceDataServiceClient(serviceAddress,
                ConfigSettings.KnownSettings.getKeepAliveHttps(),
                credentials == null ? null : credentials.getUserName(),
                credentials == null ? null : credentials.getPassToken());

        try {
            // Cleared before the call, so if the call throws, getFileContent returns null and not
            // the previous block.
            _fileContent = null;
            // For example, with 4096 bytes per block, the second send uses offset 4096 and length
            // 4096. Nothing here moves the offset, so the caller must set it each time.
            _fileContent = webService.downloadReferenceDataItemPart(_fileName, _fileOffset, _numberOfBytes);
        } catch (ServiceFaultException ex) {
            // Retryable only for the fault codes the scheduler treats as temporary.
            sendFailed(ex, CommsScheduler.isServiceFaultRetryable(ex.getFault().getErrorCode()));
        } catch (FaultException ex) {
            // Other faults are not retryable.
            sendFailed(ex, false);
        }
    }

    /**
     * The bytes of the last block downloaded; null until a send succeeds.
     */
    public byte[] getFileContent() {
        // Returns the stored array itself, not a copy.
        return _fileContent;
    }

    public int getFileOffset() {
        return _fileOffset;
    }

    /**
     * The offset is an int, so only positions up to Integer.MAX_VALUE can be reached.
     */
    public void setFileOffset(int fileOffset) {
        _fileOffset = fileOffset;
    }

    public int getNumberOfBytes() {
        return _numberOfBytes;
    }

    public void setNumberOfBytes(int numberOfBytes) {
        _numberOfBytes = numberOfBytes;
    }
}
