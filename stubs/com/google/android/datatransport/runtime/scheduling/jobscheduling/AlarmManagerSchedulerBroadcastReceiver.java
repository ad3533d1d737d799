// Stand-in for the Firebase datatransport AlarmManagerSchedulerBroadcastReceiver: only the static
// field a, read in an unused branch of TokenServiceRunnable.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

/**
 * Not a BroadcastReceiver here, unlike the real class.
 */
public final class AlarmManagerSchedulerBroadcastReceiver {
    public static int a;

    private AlarmManagerSchedulerBroadcastReceiver() {
    }
}
