/*
 * Fetches the list of manifest items from the Reference Data service. doAction resolves the
 * service address and builds a ReferenceDataServiceClient with the user name and pass token
 * current at send time. It replaces the stored list with whatever getManifest returns; a failed
 * call leaves the previous list, which starts empty, in place. Service faults go to sendFailed;
 * the other declared exceptions propagate.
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
import com.renvaro.services.referencedata.ManifestItem;
import com.renvaro.services.referencedata.ReferenceDataServiceClient;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Communications request to get the reference data manifest.
 */
public class GetReferenceDataManifestCommsRequest extends CommsRequest {
    /**
     * Starts as an empty list, so getManifestItems has a list to return before any successful
     * send.
     */
    private List<ManifestItem> _manifestItems = new ArrayList<ManifestItem>();

    /**
     * Initialises a new instance.
     */
    public GetReferenceDataManifestCommsRequest() {
        super(ApplicationBase.getGlobalContext().getString(R.string.business_get_reference_data_manifest), CommsDirection.Request, 30);

        // The target must connect before this request can be sent.
        setConnectOnSend(true);
    }

    /**
     * Performs the comms request.
     */
    @Override
    public void doAction() throws RequestedServiceNotAvailableException, ServiceUnavailableException, InvalidResultException, IOException {
        // A malformed address makes the URL constructor throw MalformedURLException, which leaves
        // doAction as an IOException before any call is made.
        URL serviceAddress = new URL(ServiceLocator.Instance.getServiceAddress("Reference Data"));

        // The current user name and pass token are handed to the client as they stand at the time
        // of sending. Without credentials the call goes out anonymously and the service rejects it.
        NewUserCredentials credentials = NewAuthenticator.getInstance().getCurrentCredentials();
        ReferenceDataServiceClient webService = new ReferenceDataServiceClient(serviceAddress,
                ConfigSettings.KnownSettings.getKeepAliveHttps(),
                credentials == null ? null : credentials.getUserName(),
                credentials == null ? null : credentials.getPassToken());

        try {
            // The list is replaced, not merged, so a resend yields only the latest manifest.
            _manifestItems = webService.getManifest();
        } catch (ServiceFaultException ex) {
            // Retryable only for the fault codes the scheduler treats as temporary.
            sendFailed(ex, CommsScheduler.isServiceFaultRetryable(ex.getFault().getErrorCode()));
        } catch (FaultException ex) {
            // Other faults are not retryable.
            sendFailed(ex, false);
        }
    }

    /**
     * The manifest items returned by the server; empty until the request succeeds.
     */
    public List<ManifestItem> getManifestItems() {
        // Returns the stored list itself, so changes a reader makes to it are seen by later
        // readers.
        return _manifestItems;
    }
}
