/*
 * Base notification model: context, title and text are fixed at construction, while icon, tap
 * intent and ongoing flag can be changed before publishing. UserNotificationPublisher calls
 * ensureChannel and then build, so a subclass only needs to set these properties or override the
 * channel methods. build turns the stored values into an Android Notification on the channel that
 * getChannelId names.
 */
package com.renvaro.business.usernotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renvaro.business.R;

/**
 * A notice for the user, shown in the status bar by UserNotificationPublisher: a title, a text
 * and optionally an intent started when the user taps it.
 */
public class UserNotification {
    /**
     * Channel used by notifications that do not choose their own.
     */
    public static final String DEFAULT_CHANNEL_ID = "com.renvaro.notifications";

    private final Context _context;
    private final String _title;
    private final String _text;
    /**
     * Not final, so subclasses can attach the tap intent after calling super.
     */
    private Intent _intent;
    /**
     * The info icon is used unless setSmallIcon is called.
     */
    private int _smallIcon = android.R.drawable.ic_dialog_info;
    /**
     * False by default, which makes a notification removable and auto-cancelled.
     */
    private boolean _ongoing;

    public UserNotification(Context context, String title, String text) {
        this(context, title, text, null);
    }

    public UserNotification(Context context, String title, String text, Intent intent) {
        // Only the context is required, because build and getChannelName need it. Title and text
        // may be null.
        if (context == null) {
            throw new IllegalArgumentException("A notification needs a context");
        }
        _context = context;
        _title = title;
        _text = text;
        _intent = intent;
    }

    public Context getContext() {
        return _context;
    }

    public String getTitle() {
        return _title;
    }

    public String getText() {
        return _text;
    }

    /**
     * The intent started when the user taps the notification, or null.
     */
    public Intent getIntent() {
        return _intent;
    }

    public void setIntent(Intent intent) {
        _intent = intent;
    }

    public void setSmallIcon(int smallIcon) {
        _smallIcon = smallIcon;
    }

    /**
     * An ongoing notification cannot be swiped away; only unpublishing removes it.
     */
    public void setOngoing(boolean ongoing) {
        _ongoing = ongoing;
    }

    public String getChannelId() {
        return DEFAULT_CHANNEL_ID;
    }

    public String getChannelName() {
        return _context.getString(R.string.business_notification_channel_name);
    }

    /**
     * Creates this notification's channel if it does not exist yet.
     */
    void ensureChannel(NotificationManager manager) {
        // A channel that already exists is kept as it is. A missing one is created with default
        // importance and the name from getChannelName.
        if (manager.getNotificationChannel(getChannelId()) == null) {
            manager.createNotificationChannel(new NotificationChannel(getChannelId(), getChannelName(), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Builds the framework notification shown under the given id.
     */
    public Notification build(int id) {
        // BigTextStyle shows the full text when expanded. Auto-cancel is the opposite of ongoing,
        // so ordinary notifications disappear when tapped and ongoing ones stay. The shown time is
        // the moment of building.
        Notification.Builder builder = new Notification.Builder(_context, getChannelId())
                .setSmallIcon(_smallIcon)
                .setContentTitle(_title)
                .setContentText(_text)
                .setStyle(new Notification.BigTextStyle().bigText(_text))
                .setOngoing(_ongoing)
                .setAutoCancel(!_ongoing)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
        if (_intent != null) {
            // The id doubles as request code so each notification keeps its own pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(_context, id, _intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }
        return builder.build();
    }
}
