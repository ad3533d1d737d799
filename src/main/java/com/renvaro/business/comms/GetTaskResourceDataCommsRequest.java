/*
 * Fetches one byte range of a named task resource from the Task Resources service, packaged as a
 * comms request. The constructor only records the name, offset and length. doAction runs later: it
 * resolves the service address, builds a client with the signed-in user's credentials, makes the
 * call and stores the returned bytes for getData. Service faults go to sendFailed instead of being
 * thrown. A caller must therefore check how the request ended, and must not take a non-null
 * getData as proof of success before doAction has completed without a fault.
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
 * Communications request to get one block of a task resource.
 */
public class GetTaskResourceDataCommsRequest extends CommsRequest {
    /**
     * Name, offset and length go to the service unchanged. Nothing here checks that the offset or
     * length is non-negative or that the range lies inside the resource.
     */
    private final String _name;
    private final int _offset;
    private final int _length;
    /**
     * Written only by doAction, and only when the service call returns. It stays null if the call
     * ends in a fault.
     */
    private byte[] _data;

    /**
     * Initialises a new instance.
     *
     * @param name   The name of the task resource.
     * @param offset The offset of the block.
     * @param length The length of the block.
     */
    public GetTaskResourceDataCommsRequest(String name, int offset, int length) {
        super(ApplicationBase.getGlobalContext().getString(R.string.business_get_task_resource_data), CommsDirection.Request, 40);

        // The target must connect before this request can be sent.
        setConnectOnSend(true);
        _name = name;
        _offset = offset;
        _length = length;
    }

    /**
     * Performs the comms request.
     */
    @Override
    public void doAction() throws RequestedServiceNotAvailableException, ServiceUnavailableException, InvalidResultException, IOException {
        // If the looked-up address is not a valid URL, new URL throws MalformedURLException, which
        // is an IOException and leaves doAction uncaught.
        URL serviceAddress = new URL(ServiceLocator.Instance.getServiceAddress("Task Resources"));

        // The current user name and pass token are handed to the client as they stand at the time
        // of sending. Without credentials the call goes out anonymously and the service rejects it.
        NewUserCredentials credentials = NewAuthenticator.getInstance().getCurrentCredentials();
        TaskResourcesServiceClient webService = new TaskResourcesServiceClient(serviceAddress,
                ConfigSettings.KnownSettings.getKeepAliveHttps(),
                credentials == null ? null : credentials.getUserName(),
                credentials == null ? null : credentials.getPassToken());

        // Only the two fault types are caught here. IOException and the other declared exceptions
        // pass straight to whoever runs doAction.
        try {
            _data = webService.getTaskResourceData(_name, _offset, _length);
        } catch (ServiceFaultException ex) {
            // Retryable only for the fault codes the scheduler treats as temporary.
            sendFailed(ex, CommsScheduler.isServiceFaultRetryable(ex.getFault().getErrorCode()));
        } catch (FaultException ex) {
            // Any other fault is reported as final: the request is never marked for retry.
            sendFailed(ex, false);
        }
    }

    /**
     * The block returned by the server; null until the request succeeds.
     */
    public byte[] getData() {
        return _data;
    }
}
