/*
 * Turns the current authenticator state into ready-built UserNotification objects; callers decide
 * when to show them. The expiry warning reads the current credentials' password expiry date
 * through NewAuthenticator and returns null when there is nothing to warn about, while the session
 * notice needs an authenticator and its configuration in place.
 */
package com.renvaro.business.auth;

import android.content.Context;
import android.content.Intent;

import com.renvaro.business.R;
import com.renvaro.business.usernotifications.UserNotification;
import com.renvaro.common.StringUtility;

import org.joda.time.DateTime;

/**
 * Builds the notifications the authenticator shows: a warning that the current user's password
 * will soon expire, and a notice that the session has expired with a tap to sign in again.
 */
public class AuthenticationNotificationFactory {

    /** The password expiry warning starts this many days before the password expires. */
    public static final int PASSWORD_EXPIRY_WARNING_DAYS = 14;

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private final Context context;

    public AuthenticationNotificationFactory(Context context) {
        // Keeps the application context when there is one, so the factory does not hold an
        // activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Gets the warning for the current user's password, or null when nobody is logged in, the
     * expiry date is not known, or it is more than PASSWORD_EXPIRY_WARNING_DAYS days away.
     */
    public UserNotification getNotificationForFuturePasswordExpiry() {
        NewAuthenticator authenticator = NewAuthenticator.getInstance();
        NewUserCredentials credentials = authenticator == null ? null : authenticator.getCurrentCredentials();
        if (credentials == null) {
            return null;
        }
        DateTime expiry = credentials.getPasswordExpiryDate();
        if (expiry == null) {
            return null;
        }
        long millisLeft = expiry.getMillis() - System.currentTimeMillis();
        // The warning window is 14 × 86,400,000 = 1,209,600,000 ms; anything further off gives no
        // notification.
        if (millisLeft > PASSWORD_EXPIRY_WARNING_DAYS * MILLIS_PER_DAY) {
            return null;
        }
        String text;
        // A date at or before now switches to the expired text.
        if (millisLeft <= 0) {
            text = context.getString(R.string.auth_notification_passwordExpired_text);
        } else {
            // Round up, so a password expiring later today reads as "1 day".
            int days = (int) ((millisLeft + MILLIS_PER_DAY - 1) / MILLIS_PER_DAY);
            // For example 36 hours left is 129,600,000 ms, and (129,600,000 + 86,399,999) /
            // 86,400,000 truncates to 2, so the text reads "2 days"; exactly 24 hours gives 1.
            text = context.getResources().getQuantityString(R.plurals.auth_notification_passwordExpiry_text, days, days);
        }
        return new UserNotification(context, context.getString(R.string.auth_notification_passwordExpiry_title), text);
    }

    /**
     * Gets the session expiry notice; tapping it opens the app's sign-in for the last user: the
     * configured client management error screen, which is the app's login screen.
     */
    public UserNotification getNotificationForSessionExpiry() {
        NewAuthenticator authenticator = NewAuthenticator.getInstance();
        // Unlike the warning, this needs NewAuthenticator.getInstance() to be non-null.
        Intent intent = new Intent(context, authenticator.getAuthenticationConfig().getClientManagementErrorActivity());
        // Needed because the activity is started from an application context, outside any existing
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String lastUser = authenticator.getLastUser();
        if (!StringUtility.isNullOrEmpty(lastUser)) {
            intent.putExtra("username", lastUser);
        }
        UserNotification notification = new UserNotification(context,
                context.getString(R.string.auth_notification_sessionExpiry_title),
                context.getString(R.string.auth_notification_sessionExpiry_text), intent);
        // Marked ongoing, unlike the password warning.
        notification.setOngoing(true);
        return notification;
    }
}
