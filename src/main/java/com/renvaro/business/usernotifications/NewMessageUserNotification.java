/*
 * Turns a UserMessage into a notification on its own messages channel. The title comes from a
 * resource format string filled in with the sender, and the text is the subject or a fixed
 * no-subject string. The tap intent launches the app and carries the message id as text, so the
 * app can open that message.
 */
package com.renvaro.business.usernotifications;

import android.content.Context;
import android.content.Intent;

import com.renvaro.business.R;
import com.renvaro.common.StringUtility;
import com.renvaro.services.messaging.UserMessage;

/**
 * Tells the user a new message has arrived: the sender in the title, the subject as text.
 * Tapping it opens the app, with the message id in EXTRA_MESSAGE_ID.
 */
public class NewMessageUserNotification extends UserNotification {
    /**
     * Returned by getChannelId, so UserNotification.ensureChannel creates this channel the first
     * time a message notification is published.
     */
    public static final String CHANNEL_ID = "com.renvaro.messages";
    public static final String EXTRA_MESSAGE_ID = "com.renvaro.business.MessageId";

    public NewMessageUserNotification(Context context, UserMessage message) {
        // A null sender formats as an empty string. A null or empty subject is replaced by the
        // no-subject resource text.
        super(context,
                context.getString(R.string.business_new_message_title, message.getFrom() == null ? "" : message.getFrom()),
                StringUtility.isNullOrEmpty(message.getSubject()) ? context.getString(R.string.business_new_message_no_subject) : message.getSubject());
        setSmallIcon(android.R.drawable.stat_notify_chat);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // The id is stored as its toString() text. With no id, the app is launched without the
            // extra.
            if (message.getId() != null) {
                intent.putExtra(EXTRA_MESSAGE_ID, message.getId().toString());
            }
            setIntent(intent);
        }
    }

    @Override
    public String getChannelId() {
        return CHANNEL_ID;
    }

    @Override
    public String getChannelName() {
        return getContext().getString(R.string.business_messages_channel_name);
    }
}
