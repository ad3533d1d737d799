// Stand-in for R8 API-outline helpers moved under androidx.lifecycle.j0_2: the notification
// delegate calls of Firebase's proxy notification set-up, handed to the framework.
package androidx.lifecycle;

import android.app.NotificationManager;

public final class j0_2 {
    private j0_2() {
    }

    /** Lets Google Play services post notifications for this app. */
    public static void l(NotificationManager notificationManager) {
        notificationManager.setNotificationDelegate("com.google.android.gms");
    }

    /** Removes the notification delegate. */
    public static void v(NotificationManager notificationManager) {
        notificationManager.setNotificationDelegate(null);
    }
}
