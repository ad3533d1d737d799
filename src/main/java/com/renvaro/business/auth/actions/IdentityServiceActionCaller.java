/*
 * Runs one IdentityServiceAction at a time. It blocks while RemoteConnectionState reports no
 * network, then calls perform once. Any exception becomes a false result, a warning log and a
 * stored exception that getLastException reads back.
 */
package com.renvaro.business.auth.actions;

import com.renvaro.business.RemoteConnectionState;
import com.renvaro.common.BlockingWait;
import com.renvaro.common.IWait;
import com.renvaro.common.SteppedRetryStrategy;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

/**
 * Runs Identity service actions for the credentials: waits (with stepped back-off) until a network
 * is available, then makes the call once, keeping the exception of a failed call.
 */
public class IdentityServiceActionCaller {

    // Retry steps definition passed to the stepped retry strategy
    private static final String RETRY_STEPS_DEFINITION = "1:10|3:30|6:60";

    /**
     * Passed to SteppedRetryStrategy as the second argument, after the step definition.
     */
    private static final int MAX_RETRY_WAIT = 180;

    private static final String TAG = IdentityServiceActionCaller.class.getName();

    /**
     * Kept per instance, so getLastException reports the latest call made through this same
     * caller.
     */
    private Exception lastException;

    public boolean performActionWithRetryStrategy(IdentityServiceAction action) {
        // A fresh wait and strategy are made for each call and closed even if the call throws.
        IWait wait = new BlockingWait(new SteppedRetryStrategy(RETRY_STEPS_DEFINITION, MAX_RETRY_WAIT));
        // Cleared first, so a success leaves null and not an earlier failure.
        lastException = null;
        try {
            // Only network availability is waited for; the service call itself is tried once.
            while (!RemoteConnectionState.getInstance().isNetworkAvailable()) {
                wait.getStrategy().getNextWaitTime();
                wait.doWait();
            }
            action.perform();
            return true;
        } catch (Exception e) {
            // Catching Exception also covers runtime exceptions from perform; the message is the
            // action name plus " failed", for example "Get permissions failed".
            EventLog.logException(TAG, LogSeverity.Warning, e, action.getName() + " failed");
            lastException = e;
            return false;
        } finally {
            // Runs whether the call returns true or false, releasing the wait made for this call.
            wait.close();
        }
    }

    /**
     * The exception of the last failed call, or null after a success.
     */
    public Exception getLastException() {
        return lastException;
    }
}
