/*
 * Runs token-service background work chosen by kind. Kind 0 copies the service locator's token
 * service URI into settings, and loadTokenServiceUrl runs it on a new thread.
 */
package com.renvaro.business.auth;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class TokenServiceRunnable implements Runnable {
    public final int kind;

    public TokenServiceRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TokenServiceUtils.initTokenServiceUrl();
                break;
            default:
                int ignored = AlarmManagerSchedulerBroadcastReceiver.a;
                break;
        }
    }
}
