/*
 * Notification with a fixed title from resources and a caller-supplied message. It uses the error
 * icon and the default channel.
 */
package com.renvaro.business.tasks;

import android.content.Context;
import android.content.Intent;

import com.renvaro.business.R;
import com.renvaro.business.usernotifications.UserNotification;

/**
 * Tells the user a task resource could not be downloaded. Tapping it opens the app.
 */
public class TaskResourceDownloadFailedUserNotification extends UserNotification {
    public TaskResourceDownloadFailedUserNotification(Context context, String message) {
        super(context, context.getString(R.string.business_task_resource_download_failed_title), message);
        setSmallIcon(android.R.drawable.stat_notify_error);
        // getLaunchIntentForPackage gives null when the package has no launcher activity, and the
        // notification then has no tap action.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            setIntent(intent);
        }
    }
}
