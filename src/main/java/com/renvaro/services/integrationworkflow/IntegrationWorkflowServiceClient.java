/*
 * Wraps the single ProcessRequest operation of the Integration Workflow service on top of
 * WcfServiceClient, which is given the service name and the connection settings. The call sends
 * the request name, its data and the device time, and returns the reply as text.
 */
package com.renvaro.services.integrationworkflow;

import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.FaultException;
import com.renvaro.services.InvalidResultException;
import com.renvaro.services.ServiceCallFailedException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.WcfServiceClient;

import java.net.URL;

import org.joda.time.DateTime;

/**
 * Client of the Integration Workflow service.
 */
public class IntegrationWorkflowServiceClient extends WcfServiceClient {
    public IntegrationWorkflowServiceClient(URL url, boolean keepAliveHttps, String userName, String passToken) {
        super("IntegrationWorkflow", url, keepAliveHttps, userName, passToken);
    }

    /**
     * Has the server process a named request and returns its reply. A SOAP fault without a
     * ServiceFault detail is raised as ServiceCallFailedException holding the FaultException.
     *
     * @param requestName the name of the request
     * @param requestData the request data
     * @param clientTime  the device time of the request
     */
    public String processRequest(String requestName, String requestData, DateTime clientTime)
            throws ServiceFaultException, ServiceUnavailableException, InvalidResultException {
        try {
            return text(invoke("ProcessRequest",
                    param("requestName", requestName),
                    param("requestData", requestData),
                    param("clientTime", clientTime)));
        } catch (FaultException e) {
            // FaultException is not in this method's throws clause, so it is rewrapped here with
            // the original fault text after the operation name; ServiceFaultException passes
            // through unchanged.
            throw new ServiceCallFailedException("ProcessRequest failed: " + e.getMessage(), e);
        }
    }
}
