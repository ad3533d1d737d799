/*
 * Fetches every device setting from the device settings service for the current user and keeps the
 * list for getRetrievedSettings. The public entry point builds a blocking wait driven by a stepped
 * retry strategy and closes it afterwards. The overload it calls blocks through waitBeforeRetry
 * for as long as the network is reported unavailable, then makes one request attempt. During each
 * wait, isRetryPending is true and nextRetryAt holds the expected resume time. A failed attempt
 * leaves its exception in getLastException, except when there are no credentials or the service is
 * absent.
 */
package com.renvaro.business.config;

import com.renvaro.business.RemoteConnectionState;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceLocator;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.auth.NewUserCredentials;
import com.renvaro.common.BlockingWait;
import com.renvaro.common.IWait;
import com.renvaro.common.SteppedRetryStrategy;
import com.renvaro.services.devicesettings.DeviceSetting;
import com.renvaro.services.devicesettings.DeviceSettingsServiceClient;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.net.URL;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Retrieves Device Settings from the Service
 */
public class DeviceSettingsServiceActionCaller {

    // Retry steps definition passed to the stepped retry strategy
    private static final String RETRY_STEPS_DEFINITION = "1:10|3:30|6:60";

    private static final int MAX_RETRY_WAIT = 180;

    private static final String TAG = DeviceSettingsServiceActionCaller.class.getName();

    private boolean isRetryPending;
    private DateTime nextRetryAt;
    private Exception lastException;
    private List<DeviceSetting> retrievedSettings;

    /**
     * Returns true only when the settings were fetched; the wait is closed in finally, so it is
     * released even if the retry loop throws.
     */
    public boolean getDeviceSettingsWithRetry() {
        IWait wait = new BlockingWait(new SteppedRetryStrategy(RETRY_STEPS_DEFINITION, MAX_RETRY_WAIT));

        lastException = null;

        try {
            return getDeviceSettingsWithRetry(wait);
        }
        finally {
            wait.close();
        }
    }

    public boolean getDeviceSettingsWithRetry(IWait wait) {
        // Resetting the strategy makes each call start from its first wait step rather than
        // continuing where an earlier call stopped.
        wait.getStrategy().reset();
        lastException = null;

        // There is no limit on how many times this loops; it passes no exception, so nothing is
        // logged per wait.
        while (!RemoteConnectionState.getInstance().isNetworkAvailable()) {
            waitBeforeRetry(null, wait);
        }

        boolean success = doAction();
        if (success) {
            lastException = null;
        } else {
            lastException = getLastException();
        }

        return success;
    }

    private boolean doAction() {
        try {
            NewUserCredentials credentials = NewAuthenticator.getInstance().getCurrentCredentials();
            // With no current credentials the attempt fails without recording an exception, so
            // getLastException stays null.
            if (credentials == null) return false;
            URL serviceUrl = new URL(ServiceLocator.Instance.getServiceAddress("Device Settings"));
            DeviceSettingsServiceClient serviceClient = new DeviceSettingsServiceClient(serviceUrl, ConfigSettings.KnownSettings.getKeepAliveHttps(), credentials.getUserName(), credentials.getPassToken());

            // retrievedSettings is only replaced on success; after a failure it still holds any
            // list from an earlier successful call on this instance.
            this.retrievedSettings = serviceClient.getAllDeviceSettings();
            return true;

        } catch (RequestedServiceNotAvailableException ex) {
            //Service isn't available on this environment.
            EventLog.addLogEntry(LogSeverity.Error, "No device settings management service on this environment");
            // Absence of the service is logged as an error but not stored in lastException.
            return false;
        } catch (Exception e) {
            // Any other failure, such as a malformed service address, is kept for
            // getLastException, and the method falls through to return false.
            lastException = e;
        }
        return false;
    }

    private void setIsRetryPending(boolean value) {
        if (isRetryPending != value) {
            isRetryPending = value;
        }
    }

    private void setNextRetryAt(DateTime value) {
        nextRetryAt = value;
    }

    private void waitBeforeRetry(Throwable e, IWait wait) {
        if (e != null) {
            EventLog.logException(TAG, e);
        }
        RemoteConnectionState.getInstance().resetConnectionStateAfterLogOut();

        setIsRetryPending(true);
        DateTime now = new DateTime();
        int nextWaitTime = wait.getStrategy().getNextWaitTime();
        // nextWaitTime is taken as seconds: a value of 30 gives a nextRetryAt 30 seconds after
        // now, while zero means the retry is due at once.
        if (nextWaitTime != 0) {
            // Move the current instant forward by the next wait time in seconds
            long nextRetryMillis = now.getChronology().seconds().add(now.getMillis(), nextWaitTime);
            setNextRetryAt(now.withMillis(nextRetryMillis));
        } else {
            setNextRetryAt(now);
        }
        // Blocks the calling thread; nextRetryAt and isRetryPending are cleared only after the
        // wait returns.
        wait.doWait();
        setNextRetryAt(null);
        setIsRetryPending(false);
    }

    public Exception getLastException() {
        return lastException;
    }

    public DateTime getNextRetryAt() {
        return nextRetryAt;
    }

    public List<DeviceSetting> getRetrievedSettings() {
        return retrievedSettings;
    }

    public boolean isRetryPending() {
        return isRetryPending;
    }

}
