package com.renvaro.business.usernotifications;

import android.app.NotificationManager;
import android.content.Context;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows and removes user notifications through Android's NotificationManager, and remembers which
 * ids are currently published. Publishing under an id already shown replaces that notification.
 */
public final class UserNotificationPublisher {
    private static final String TAG = "UserNotificationPublisher";

    private static final Map<Integer, UserNotification> _published = new LinkedHashMap<>();

    private UserNotificationPublisher() {
    }

    public static void publish(int id, UserNotification notification) {
        if (notification == null) {
            throw new IllegalArgumentException("Cannot publish a null notification");
        }
        NotificationManager manager = getManager(notification.getContext());
        notification.ensureChannel(manager);
        manager.notify(id, notification.build(id));
        synchronized (_published) {
            _published.remove(id);
            _published.put(id, notification);
        }
        EventLog.addLogEntry(TAG, LogSeverity.Trace, "Published notification " + id + ": " + notification.getTitle());
    }

    /**
     * Removes the notification with the given id; nothing happens if none is shown.
     */
    public static void unpublish(int id) {
        UserNotification notification;
        synchronized (_published) {
            notification = _published.remove(id);
        }
        Context context = notification != null ? notification.getContext() : ApplicationBase.getGlobalContext();
        if (context != null) {
            getManager(context).cancel(id);
        }
        if (notification != null) {
            EventLog.addLogEntry(TAG, LogSeverity.Trace, "Unpublished notification " + id);
        }
    }

    public static boolean isPublished(int id) {
        synchronized (_published) {
            return _published.containsKey(id);
        }
    }

    /**
     * The notification published under the id, or null.
     */
    public static UserNotification getPublished(int id) {
        synchronized (_published) {
            return _published.get(id);
        }
    }

    /**
     * Ids currently published, oldest first.
     */
    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
