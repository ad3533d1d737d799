/*
 * Asks the Task Resources service about one named resource and keeps the int it returns as the
 * size. doAction resolves the service address and builds a TaskResourcesServiceClient with the
 * credentials current at send time. It then calls getTaskResource with the stored name and search
 * string. Service faults go to sendFailed with a retry flag; the other declared exceptions
 * propagate.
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
import com.renvaro.services.taskresources.TaskResourcesServiceClient;

import java.io.IOException;
import java.net.URL;

/**
 * Communications request to get the size of a task resource.
 */
public class GetTaskResourceCommsRequest extends CommsRequest {
    private final String _name;
    private final String _search;
    /**
     * Not final: zero until doAction writes it on a successful call, and a failed resend keeps the
     * last value.
     */
    private int _size;

    /**
     * Initialises a new instance.
     *
     * @param name   The name of the task resource.
     * @param search The search string for the resource.
     */
    public GetTaskResourceCommsRequest(String name, String search) {
        super(ApplicationBase.getGlobalContext().getString(R.string.business_get_task_resource), CommsDirection.Request, 40);

        // The target must connect before this request can be sent.
        setConnectOnSend(true);
        _name = name;
        _search = search;
    }

    /**
     * Performs the comms request.
     */
    @Override
    public void doAction() throws RequestedServiceNotAvailableException, ServiceUnavailableException, InvalidResultException, IOException {
        // The URL constructor throws MalformedURLException, an IOException, if the resolved
        // address is malformed.
        URL serviceAddress = new URL(ServiceLocator.Instance.getServiceAddress("Task Resources"));

        // The current user name and pass token are handed to the client as they stand at the time
        // of sending. Without credentials the call goes out anonymously and the service rejects it.
        NewUserCredentials credentials = NewAuthenticator.getInstance().getCurrentCredentials();
        TaskResourcesServiceClient webService = new TaskResourcesServiceClient(serviceAddress,
                ConfigSettings.KnownSettings.getKeepAliveHttps(),
                credentials == null ? null : credentials.getUserName(),
                credentials == null ? null : credentials.getPassToken());

        try {
            // Only the int result is kept; nothing here downloads the resource content.
            _size = webService.getTaskResource(_name, _search);
        } catch (ServiceFaultException ex) {
            // Retryable only for the fault codes the scheduler treats as temporary.
            sendFailed(ex, CommsScheduler.isServiceFaultRetryable(ex.getFault().getErrorCode()));
        } catch (FaultException ex) {
            // Other faults are not retryable.
            sendFailed(ex, false);
        }
    }

    /**
     * The size in bytes of the task resource; 0 until the request succeeds.
     */
    public int getSize() {
        // A result of 0 cannot be told apart from a request that has not yet succeeded.
        return _size;
    }
}
