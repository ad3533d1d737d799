package com.renvaro.business.comms;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.R;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceLocator;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.auth.NewUserCredentials;
import com.renvaro.business.config.ConfigSettings;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.InvalidResultException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.integrationworkflow.IntegrationWorkflowServiceClient;

import java.net.MalformedURLException;
import java.net.URL;

import org.joda.time.DateTime;

/**
 * Communications request class to process a request.
 */
public class ProcessRequestCommsRequest extends CommsRequest {
    private String _result;
    private String _requestData;
    private String _requestName;

    /**
     * Initialises a new instance.
     *
     * @param requestName The name of the request to process.
     * @param requestData The data for this request.
     */
    public ProcessRequestCommsRequest(String requestName, String requestData) {
        // Needs the global context to exist when this is constructed, because the request name
        // comes from a string resource. Direction is Request with a fixed priority of 90.
        super(ApplicationBase.getGlobalContext().getString(R.string.business_process_request), CommsDirection.Request, 90);

        // The target must connect before this request can be sent.
        setConnectOnSend(true);
        _requestName = requestName;
        _requestData = requestData;
    }

    /**
     * Performs the comms request.
     */
    @Override
    public void doAction() throws RequestedServiceNotAvailableException, ServiceUnavailableException, InvalidResultException, MalformedURLException {
        URL workflowServiceAddress = new URL(ServiceLocator.Instance.getServiceAddress("Integration Workflow"));

        // The current user name and pass token are handed to the client as they stand at the time
        // of sending.
        NewUserCredentials credentials = NewAuthenticator.getInstance().getCurrentCredentials();
        String userName = credentials.getUserName();
        IntegrationWorkflowServiceClient webService = new IntegrationWorkflowServiceClient(workflowServiceAddress,
                                                          ConfigSettings.KnownSettings.getKeepAliveHttps(),
                                                          userName,
                                                          credentials.getPassToken());

        try {
            // On success _result holds the server reply and action() then marks the request
            // succeeded. On a fault _result keeps its earlier value, which is null on the first
            // run. Exceptions other than ServiceFaultException propagate out of action() with the
            // request left unsent.
            _result = webService.processRequest(_requestName, _requestData, new DateTime());

        } catch (ServiceFaultException ex) {
            /*
             * The service fault will be checked for the FaultCode; based on that
             * value, it should be marked as retryable or not.
             */
            sendFailed(ex, CommsScheduler.isServiceFaultRetryable(ex.getFault().getErrorCode()));
        }
    }

    /**
     * The result of the request that was returned from the server.
     */
    public String getResult() {
        return _result;
    }
}
