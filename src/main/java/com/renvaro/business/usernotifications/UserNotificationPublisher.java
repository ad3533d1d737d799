/*
 * Static entry point between UserNotification objects and the system notification service. publish
 * makes sure the channel exists, builds the notification under its id and posts it. unpublish
 * cancels by id using the application's global context. Both write a trace entry to the event log.
 */
package com.renvaro.business.usernotifications;

import android.app.NotificationManager;
import android.content.Context;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

/**
 * Shows and removes user notifications through Android's NotificationManager. Publishing under an
 * id already shown replaces that notification.
 */
public final class UserNotificationPublisher {
    private static final String TAG = "UserNotificationPublisher";

    /**
     * Has only static methods, so no instances are made.
     */
    private UserNotificationPublisher() {
    }

    public static void publish(int id, UserNotification notification) {
        if (notification == null) {
            throw new IllegalArgumentException("Cannot publish a null notification");
        }
        // The manager comes from the notification's own context, not the global one.
        NotificationManager manager = getManager(notification.getContext());
        // The channel must exist before notify. Android 8 and later do not show a notification
        // posted to a missing channel.
        notification.ensureChannel(manager);
        manager.notify(id, notification.build(id));
        EventLog.addLogEntry(TAG, LogSeverity.Trace, "Published notification " + id + ": " + notification.getTitle());
    }

    /**
     * Removes the notification with the given id; nothing happens if none is shown.
     */
    public static void unpublish(int id) {
        // With no global context, nothing is cancelled and nothing is logged.
        Context context = ApplicationBase.getGlobalContext();
        if (context != null) {
            getManager(context).cancel(id);
            EventLog.addLogEntry(TAG, LogSeverity.Trace, "Unpublished notification " + id);
        }
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
