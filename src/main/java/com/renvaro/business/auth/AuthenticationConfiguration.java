/*
 * Immutable holder of the authenticator's settings, built once by the application and read by the
 * account, login and notification code. The account type decides which AccountManager accounts
 * belong to the application, and the token type is the key under which the pass token is cached on
 * each account.
 */
package com.renvaro.business.auth;

import android.app.Activity;

/**
 * Settings the application gives the authenticator: the Android account type, the auth token type
 * the pass token is stored under, the expiry notification factory, whether tasks may be used
 * without a login, and the screen shown when the server refuses this client (client management).
 */
public class AuthenticationConfiguration {
    private final String accountTypeName;
    private final String authTokenType;
    private final AuthenticationNotificationFactory notificationFactory;
    private final boolean anonymousTasksAllowed;
    /**
     * The notification factory sends the session expiry tap to this activity, passing the last
     * user name as the "username" extra.
     */
    private final Class<? extends Activity> clientManagementErrorActivity;

    public AuthenticationConfiguration(String accountTypeName,
                                       String authTokenType,
                                       AuthenticationNotificationFactory notificationFactory,
                                       boolean anonymousTasksAllowed,
                                       Class<? extends Activity> clientManagementErrorActivity) {
        this.accountTypeName = accountTypeName;
        this.authTokenType = authTokenType;
        this.notificationFactory = notificationFactory;
        this.anonymousTasksAllowed = anonymousTasksAllowed;
        this.clientManagementErrorActivity = clientManagementErrorActivity;
    }

    public String getAccountTypeName() {
        return accountTypeName;
    }

    public String getAuthTokenType() {
        return authTokenType;
    }

    /**
     * May be null, in which case no expiry notifications are shown.
     */
    public AuthenticationNotificationFactory getNotificationFactory() {
        return notificationFactory;
    }

    public boolean isAnonymousTasksAllowed() {
        return anonymousTasksAllowed;
    }

    public Class<? extends Activity> getClientManagementErrorActivity() {
        return clientManagementErrorActivity;
    }
}
