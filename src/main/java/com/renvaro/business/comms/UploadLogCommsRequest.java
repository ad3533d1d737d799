/*
 * Uploads one compressed log file to the Logging service and keeps the id of the log entry the
 * server creates. The constructor stores the environment, user name and log bytes. doAction, run
 * later, resolves the service address, builds a client with the signed-in user's credentials and
 * uploads. getLogEntryId returns the id once the upload succeeds and null otherwise. Faults are
 * passed to sendFailed, retryable only for service fault codes that CommsScheduler accepts.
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
 * Communications request to upload one compressed log file.
 */
public class UploadLogCommsRequest extends CommsRequest {
    /**
     * The environment and user name are sent as given. They are separate from the credentials that
     * authenticate the call, so a log can be filed under a user other than the one signed in.
     */
    private final String _environment;
    private final String _userName;
    /**
     * Kept by reference, not copied, so any change to the array before doAction runs changes what
     * is uploaded.
     */
    private final byte[] _logData;
    private String _logEntryId;

    /**
     * Initialises a new instance.
     *
     * @param environment The environment the log was written in.
     * @param userName    The user the log belongs to.
     * @param logData     The gzip-compressed log.
     */
    public UploadLogCommsRequest(String environment, String userName, byte[] logData) {
        super(ApplicationBase.getGlobalContext().getString(R.string.business_upload_log), CommsDirection.Request, 10);

        // The target must connect before this request can be sent.
        setConnectOnSend(true);
        _environment = environment;
        _userName = userName;
        _logData = logData;
    }

    /**
     * Performs the comms request.
     */
    @Override
    public void doAction() throws RequestedServiceNotAvailableException, ServiceUnavailableException, InvalidResultException, IOException {
        // A malformed service address throws MalformedURLException, an IOException, out of
        // doAction.
        URL serviceAddress = new URL(ServiceLocator.Instance.getServiceAddress("Logging"));

        // The current user name and pass token are handed to the client as they stand at the time
        // of sending. Without credentials the call goes out anonymously and the service rejects it.
        NewUserCredentials credentials = NewAuthenticator.getInstance().getCurrentCredentials();
        LoggingServiceClient webService = new LoggingServiceClient(serviceAddress,
                ConfigSettings.KnownSettings.getKeepAliveHttps(),
                credentials == null ? null : credentials.getUserName(),
                credentials == null ? null : credentials.getPassToken());

        try {
            // The id is assigned only when the upload returns. On a fault it stays null.
            _logEntryId = webService.uploadLog(_environment, _userName, _logData);
        } catch (ServiceFaultException ex) {
            // Retryable only for the fault codes the scheduler treats as temporary.
            sendFailed(ex, CommsScheduler.isServiceFaultRetryable(ex.getFault().getErrorCode()));
        } catch (FaultException ex) {
            // Faults other than ServiceFaultException are always reported as not retryable.
            sendFailed(ex, false);
        }
    }

    /**
     * The id of the log entry the server made for the upload; null until the request succeeds.
     */
    public String getLogEntryId() {
        return _logEntryId;
    }
}
