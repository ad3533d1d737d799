/*
 * Runnable whose selector picks one of two jobs. Selector 0 hands target, flag and extra to
 * ChangePasswordDialog.finishChangePassword. Every other selector configures the app's
 * notification delegate for Firebase Messaging and then completes a task, with flag deciding
 * whether the delegate is set or cleared.
 */
package com.renvaro.selfservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.ProxyNotificationPreferences;

public final class DispatchRunnable implements Runnable {
    public final Object target;
    public final int selector;
    /**
     * Passed through unchanged for selector 0; otherwise true makes Google Play services the
     * notification delegate and false clears that delegation.
     */
    public final boolean flag;
    public final Object extra;

    public DispatchRunnable(int selector, Object target, Object extra, boolean flag) {
        this.selector = selector;
        this.target = target;
        this.flag = flag;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                ChangePasswordDialog.finishChangePassword((ChangePasswordDialog) target, flag, (DialogInterface) extra);
                return;
            default:
                {
                    // In this case target must be a Context and extra a TaskCompletionSource,
                    // otherwise the casts throw.
                    Context context = (Context) target;
                    TaskCompletionSource completion = (TaskCompletionSource) extra;
                    // The finally block resolves the task with null whether the uid check passes,
                    // fails or throws, so anything waiting on the task is not left pending.
                    try {
                        // Only configure the notification delegate when called from this app's own process
                        if (Binder.getCallingUid() == context.getApplicationInfo().uid) {
                            // Records in preferences that proxy notifications were set up, before
                            // the delegate itself is changed.
                            SharedPreferences.Editor editor = ProxyNotificationPreferences.getPreference(context).edit();
                            editor.putBoolean("proxy_notification_initialized", true);
                            editor.apply();
                            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                            if (flag) {
                                notificationManager.setNotificationDelegate("com.google.android.gms");
                            } else if ("com.google.android.gms".equals(notificationManager.getNotificationDelegate())) {
                                notificationManager.setNotificationDelegate(null);
                            }
                        } else {
                            Log.e("FirebaseMessaging", "error configuring notification delegate for package " + context.getPackageName());
                        }
                    } finally {
                        completion.setResult(null);
                    }
                    return;
                }
        }
    }
}
