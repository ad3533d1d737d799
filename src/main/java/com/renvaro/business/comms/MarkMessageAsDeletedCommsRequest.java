/*
 * Tells the Messaging service that one message has been deleted on the device. Construction only
 * stores the message id. doAction later resolves the service address, builds a client with the
 * current user's credentials and makes the single call. Nothing is returned: success means the
 * call finished without a fault, and faults are reported through sendFailed, retryable only when
 * CommsScheduler accepts the fault code.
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
import com.renvaro.services.messaging.MessagingServiceClient;

import java.io.IOException;
import java.net.URL;
import java.util.UUID;

/**
 * Communications request to mark a message as deleted on the server.
 */
public class MarkMessageAsDeletedCommsRequest extends CommsRequest {
    /**
     * Passed to the service as is; a null id is not checked here.
     */
    private final UUID _messageId;

    /**
     * Initialises a new instance.
     *
     * @param messageId The id of the message.
     */
    public MarkMessageAsDeletedCommsRequest(UUID messageId) {
        super(ApplicationBase.getGlobalContext().getString(R.string.business_mark_message_as_deleted), CommsDirection.Request, 60);

        // The target must connect before this request can be sent.
        setConnectOnSend(true);
        _messageId = messageId;
    }

    /**
     * Performs the comms request.
     */
    @Override
    public void doAction() throws RequestedServiceNotAvailableException, ServiceUnavailableException, InvalidResultException, IOException {
        // An invalid address string makes new URL throw MalformedURLException, which is an
        // IOException and is not caught below.
        URL serviceAddress = new URL(ServiceLocator.Instance.getServiceAddress("Messaging"));

        // The current user name and pass token are handed to the client as they stand at the time
        // of sending. Without credentials the call goes out anonymously and the service rejects it.
        NewUserCredentials credentials = NewAuthenticator.getInstance().getCurrentCredentials();
        MessagingServiceClient webService = new MessagingServiceClient(serviceAddress,
                ConfigSettings.KnownSettings.getKeepAliveHttps(),
                credentials == null ? null : credentials.getUserName(),
                credentials == null ? null : credentials.getPassToken());

        try {
            // No result is kept, so the only sign of success is that doAction returns without
            // calling sendFailed.
            webService.markMessageAsDeleted(_messageId);
        } catch (ServiceFaultException ex) {
            // Retryable only for the fault codes the scheduler treats as temporary.
            sendFailed(ex, CommsScheduler.isServiceFaultRetryable(ex.getFault().getErrorCode()));
        } catch (FaultException ex) {
            // Faults without a service fault code are always reported as not retryable.
            sendFailed(ex, false);
        }
    }
}
