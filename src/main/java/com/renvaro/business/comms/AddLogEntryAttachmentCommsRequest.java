/*
 * Uploads one file as an attachment to an existing log entry through the Logging service. doAction
 * resolves the service address and builds a LoggingServiceClient with the user name and pass token
 * current at send time. It then passes the stored id, file name and bytes in one
 * addLogEntryAttachment call. Service faults go to sendFailed with a retry flag; IOException and
 * the other declared exceptions propagate out of doAction.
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
import com.renvaro.services.logging.LoggingServiceClient;

import java.io.IOException;
import java.net.URL;

/**
 * Communications request to add an attachment to an uploaded log entry.
 */
public class AddLogEntryAttachmentCommsRequest extends CommsRequest {
    private final String _logEntryId;
    private final String _originalFileName;
    /**
     * Kept by reference, not copied. The whole array is sent in a single call, so its length is
     * the upload size.
     */
    private final byte[] _data;

    /**
     * Initialises a new instance.
     *
     * @param logEntryId       The id of the log entry.
     * @param originalFileName The name of the attached file.
     * @param data             The file content.
     */
    public AddLogEntryAttachmentCommsRequest(String logEntryId, String originalFileName, byte[] data) {
        super(ApplicationBase.getGlobalContext().getString(R.string.business_add_log_entry_attachment), CommsDirection.Request, 10);

        // The target must connect before this request can be sent.
        setConnectOnSend(true);
        _logEntryId = logEntryId;
        _originalFileName = originalFileName;
        _data = data;
    }

    /**
     * Performs the comms request.
     */
    @Override
    public void doAction() throws RequestedServiceNotAvailableException, ServiceUnavailableException, InvalidResultException, IOException {
        // "Logging" is the key the service locator resolves. A malformed result makes the URL
        // constructor throw MalformedURLException, which propagates as an IOException.
        URL serviceAddress = new URL(ServiceLocator.Instance.getServiceAddress("Logging"));

        // The current user name and pass token are handed to the client as they stand at the time
        // of sending. Without credentials the call goes out anonymously and the service rejects it.
        NewUserCredentials credentials = NewAuthenticator.getInstance().getCurrentCredentials();
        LoggingServiceClient webService = new LoggingServiceClient(serviceAddress,
                ConfigSettings.KnownSettings.getKeepAliveHttps(),
                credentials == null ? null : credentials.getUserName(),
                credentials == null ? null : credentials.getPassToken());

        try {
            // Nothing is stored on success; the request reports only failure, through sendFailed.
            webService.addLogEntryAttachment(_logEntryId, _originalFileName, _data);
        } catch (ServiceFaultException ex) {
            // Retryable only for the fault codes the scheduler treats as temporary.
            sendFailed(ex, CommsScheduler.isServiceFaultRetryable(ex.getFault().getErrorCode()));
        } catch (FaultException ex) {
            // Faults other than ServiceFaultException are reported as not retryable.
            sendFailed(ex, false);
        }
    }
}
