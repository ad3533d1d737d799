/*
 * Sends one task message to the Task Queue service as a comms request. The message is fixed at
 * construction. doAction, run later, resolves the service address, builds a client with the
 * current user's credentials and sends it. getMessage returns the same object whether or not the
 * send succeeded, so callers can match a finished request to its message. Service faults are
 * reported through sendFailed rather than thrown, with retry decided by CommsScheduler from the
 * fault code.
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
import com.renvaro.services.taskqueue.TaskMessage;
import com.renvaro.services.taskqueue.TaskQueueServiceClient;

import java.io.IOException;
import java.net.URL;

/**
 * Communications request to send a task message to the Task Queue service.
 */
public class SendTaskMessageCommsRequest extends CommsRequest {
    /**
     * Held by reference. The object sent is the one the caller built, so changes made before
     * doAction runs are included.
     */
    private final TaskMessage _message;

    /**
     * Initialises a new instance.
     *
     * @param message The task message to send.
     */
    public SendTaskMessageCommsRequest(TaskMessage message) {
        super(ApplicationBase.getGlobalContext().getString(R.string.business_send_task_message), CommsDirection.Request, 80);

        // The target must connect before this request can be sent.
        setConnectOnSend(true);
        _message = message;
    }

    /**
     * Performs the comms request.
     */
    @Override
    public void doAction() throws RequestedServiceNotAvailableException, ServiceUnavailableException, InvalidResultException, IOException {
        // If this string is not a valid URL, new URL throws MalformedURLException, an IOException
        // that doAction does not catch.
        URL serviceAddress = new URL(ServiceLocator.Instance.getServiceAddress("Task Queue"));

        // The current user name and pass token are handed to the client as they stand at the time
        // of sending. Without credentials the call goes out anonymously and the service rejects it.
        NewUserCredentials credentials = NewAuthenticator.getInstance().getCurrentCredentials();
        TaskQueueServiceClient webService = new TaskQueueServiceClient(serviceAddress,
                ConfigSettings.KnownSettings.getKeepAliveHttps(),
                credentials == null ? null : credentials.getUserName(),
                credentials == null ? null : credentials.getPassToken());

        try {
            // The call returns nothing kept here. Completing without a fault is the only sign the
            // message was accepted.
            webService.sendTaskMessage(_message);
        } catch (ServiceFaultException ex) {
            // Retryable only for the fault codes the scheduler treats as temporary.
            sendFailed(ex, CommsScheduler.isServiceFaultRetryable(ex.getFault().getErrorCode()));
        } catch (FaultException ex) {
            // Other faults carry no error code to check, so they are marked not retryable.
            sendFailed(ex, false);
        }
    }

    /**
     * The task message this request sends.
     */
    public TaskMessage getMessage() {
        // Available at any time, even before doAction runs or after it fails.
        return _message;
    }
}
