package com.renvaro.business.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.AuthenticatedEventListener;
import com.renvaro.business.AuthenticatedEventObject;
import com.renvaro.business.CredentialsState;
import com.renvaro.business.CredentialsStateChangedListener;
import com.renvaro.business.CredentialsStateChangedListenerSupport;
import com.renvaro.business.InvalidCredentialsHandlerSupport;
import com.renvaro.business.InvalidCredentialsListener;
import com.renvaro.business.RemoteConnectionState;
import com.renvaro.business.UserLoginResult;
import com.renvaro.business.config.ConfigSettingChangedEventObject;
import com.renvaro.business.config.ConfigSettings;
import com.renvaro.business.config.ConfigSettingsChangeListener;
import com.renvaro.business.config.DiscoveryServiceConfiguration;
import com.renvaro.business.taskqueue.TaskQueueServiceCommunicator;
import com.renvaro.business.usernotifications.UserNotification;
import com.renvaro.business.usernotifications.UserNotificationPublisher;
import com.renvaro.common.DataEventObject;
import com.renvaro.common.EventListenerSupportBase;
import com.renvaro.common.NullSafeComparison;
import com.renvaro.common.StringUtility;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.io.IOException;

public class NewAuthenticator implements ConfigSettingsChangeListener {

    /**
     * Fixed notification IDs let publish replace, and unpublish remove, the same notification each
     * time.
     */
    public static final int NOTIFICATION_ID_SESSION_EXPIRY = 100050;
    public static final int NOTIFICATION_ID_PASSWORD_EXPIRY = 100051;
    private static final String TAG = "NewAuthenticator";

    private final Object credsSyncLock = new Object();
    /**
     * The listener list is static, so it is shared by every instance and registrations survive
     * createInstance.
     */
    private static EventListenerSupportBase<AuthenticatedEventListener, AuthenticatedEventObject> authenticatedSupport;
    private Object authenticatedLock = new Object();
    private static NewAuthenticator instance;
    private AndroidAccountManagement accountMgmt;
    private AuthenticationConfiguration authConfig;
    private NewUserCredentials currentCreds = null;
    private CredentialsState credsState = CredentialsState.Unknown;
    private AuthenticationOperationException lastFailure = null;

    private final InvalidCredentialsHandlerSupport invalidCredsListener = new InvalidCredentialsHandlerSupport();
    private final CredentialsStateChangedListenerSupport credentialsStateChangedListeners = new CredentialsStateChangedListenerSupport();
    private boolean lastSessionFailureIsRetryable;

    static {
        authenticatedSupport = new EventListenerSupportBase<AuthenticatedEventListener, AuthenticatedEventObject>() {
            @Override
            public void fireEvent(AuthenticatedEventListener listener, AuthenticatedEventObject eo) {
                listener.onAuthenticated(eo);
            }
        };
    }

    private void setCredentialsState(CredentialsState state) {
        setCredentialsState(state, null);
    }

    private void setCredentialsState(CredentialsState state, AuthenticationOperationException failure) {
        // Throwing and at once catching the exception records in the log the stack trace of
        // whoever asked for Valid with no credentials. Execution then goes on into the Valid state
        // anyway.
        if (currentCreds == null && state == CredentialsState.Valid) {
            EventLog.addLogEntry(TAG, LogSeverity.Error, "Current credentials are null but we're going into the valid state, stack trace to follow");
            try {
                throw new IllegalStateException();
            } catch (IllegalStateException ex) {
                EventLog.logException(ex);
            }
        }
        // A failure passed together with Valid is dropped. A call with no failure clears the
        // previous one, even when the state does not change.
        if (failure != null && state != CredentialsState.Valid) this.lastFailure = failure; else this.lastFailure = null;
        // This early return comes after lastFailure has been updated. Repeated calls with the same
        // state therefore still replace or clear the failure, but they do not notify listeners
        // again.
        if (this.credsState == state) {
            EventLog.addLogEntry(TAG, LogSeverity.Information, "Not firing creds state listener because same state as before");
            return;
        }
        EventLog.addLogEntry(TAG, LogSeverity.Information, "Credential state change: " + this.credsState + " -> " + state);
        this.credsState = state;
        // Entering Valid removes any session-expiry notification published after an invalidation
        // or a failed retry.
        if (this.credsState == CredentialsState.Valid) {
            clearSessionExpiryNotification();
        }
        credentialsStateChangedListeners.fireEventAsync(new DataEventObject<>(this, this.credsState));
    }

    /**
     * Sets the current credentials; this must be done when a valid current user is known
     * and following a login
     *
     * @param creds The user's credentials
     */
    public void setCurrentCredentials(NewUserCredentials creds) {
        setCurrentCredentials(creds, true);
    }

    /**
     * Sets the current credentials; this must be done when a valid current user is known
     * and following a login
     *
     * @param creds           The user's credentials
     * @param fromOnlineLogin true if the credentials have been validated online, false if not
     */
    public void setCurrentCredentials(NewUserCredentials creds, boolean fromOnlineLogin) {
        EventLog.addLogEntry(TAG, LogSeverity.Trace, "Setting current credentials to " + (creds == null ? "null" : "non-null") +
                " with validated status " + fromOnlineLogin);
        synchronized (credsSyncLock) {
            NewUserCredentials oldCreds = this.currentCreds;
            // When the user name changes, the previous user's queued tasks are wiped and the state
            // drops to Local before the new credentials are stored. The next setCredentialsState
            // call compares against Local, so a new state of Local fires no second event. Clearing
            // the credentials with null is no change of user: nothing is wiped.
            if (oldCreds != null && creds != null && !NullSafeComparison.isEqual(oldCreds.getUserName(), creds.getUserName())) {
                if (this.currentCreds.getUserName() != null) {
                    Context ctx = ApplicationBase.getGlobalContext();
                    new TaskQueueServiceCommunicator(ctx).wipeTasksFromOldServiceOrUser();
                }
                setCredentialsState(CredentialsState.Local);
            }
            this.currentCreds = creds;
            // The change handler for LastUserName runs on its own thread and takes credsSyncLock.
            // It can only look at currentCreds after this block has released the lock, by which
            // time the new credentials are in place.
            ConfigSettings.getInstance().setValueString("LastUserName", creds == null ? null :
                    creds.getUserName());
            EventLog.setCurrentUser(creds != null ? creds.getQualifiedUserName().toString() : null);
            // Null credentials give Invalid. A stored last result of null or Unknown gives Valid
            // when fromOnlineLogin is set, and Local otherwise. Any other stored result wins
            // whatever the flag says. For example, credentials whose last result is Invalid stay
            // Invalid even after an online login.
            setCredentialsState(creds == null ? CredentialsState.Invalid : (
                    creds.getLastAuthResult() == null || creds.getLastAuthResult() == CredentialsState.Unknown ? (
                            fromOnlineLogin ? CredentialsState.Valid : CredentialsState.Local) :
                            creds.getLastAuthResult()
            ));

            Context ctx = ApplicationBase.getGlobalContext();
            TaskQueueServiceCommunicator communicator = new TaskQueueServiceCommunicator(ctx);
            // The task list is refreshed on every call, including when the credentials are cleared
            // to null.
            communicator.refreshTaskList();
        }
    }

    /**
     * Creates a new NewAuthenticator instance with the given AuthenticationConfiguration
     *
     * @param authConfig The AuthenticationConfiguration for this NewAuthenticator instance
     */
    public NewAuthenticator(AuthenticationConfiguration authConfig) {
        this.authConfig = authConfig;
        this.accountMgmt = new AndroidAccountManagement(authConfig);
        // Every instance created, including test instances, registers itself for setting changes.
        ConfigSettings.getInstance().registerConfigSettingsChangedListener(this);
    }

    public static void createInstance(AuthenticationConfiguration authConfig) {
        instance = new NewAuthenticator(authConfig);
    }

    /**
     * Gets the instance of NewAuthenticator that should be used in this application
     *
     * @return The NewAuthenticator instance for this application
     */
    public static NewAuthenticator getInstance() {
        // Returns null until createInstance or setTestInstance has been called.
        return instance;
    }

    /**
     * With clearStorage true, the Android account for the last user is removed and LastUserName is
     * forgotten, so a restart does not log in again. With false, the account and stored password
     * stay and only the auth token is invalidated, which lets reviveCredentialsFromStorage restore
     * the session later.
     */
    private void invalidateCredentials(final boolean clearStorage, final boolean lastSessionFailureIsRetryable, boolean fireExpiredSessionNotification) {
        // This is set before the lock is taken, so a reader can see the new retryability before
        // the state change.
        this.lastSessionFailureIsRetryable = lastSessionFailureIsRetryable;
        synchronized (this.credsSyncLock) {
            if (this.currentCreds != null) {
                if (clearStorage) {
                    String lastUser = this.getLastUser();
                    if (lastUser != null) {
                        Account account = this.accountMgmt.getExistingAccount(lastUser);
                        if (account != null) {
                            // Removal is asynchronous and the empty callback ignores the outcome,
                            // so the account may still exist when this method returns.
                            this.accountMgmt.removeAccount(new AccountWrapper(account), new AccountManagerCallback<Boolean>() {
                                @Override
                                public void run(AccountManagerFuture<Boolean> future) {

                                }
                            });
                        }
                    }
                    // Remove last user's name from storage, so we don't try to log in as them if the
                    // application is restarted
                    ConfigSettings.getInstance().setValueString("LastUserName", null);
                } else {
                    EventLog.addLogEntry(LogSeverity.Trace, "Invalidating creds");
                    AccountManager accountManager = AccountManager.get(ApplicationBase.getGlobalContext());
                    // Invalidating the pass token makes the account manager drop its cached copy,
                    // so the next token request has to obtain a new one.
                    accountManager.invalidateAuthToken(this.getAuthenticationConfig().getAuthTokenType(), this.currentCreds.getPassToken());
                }
                EventLog.setCurrentUser(null);

                this.currentCreds = null;
            }
            // The state becomes Local even when no credentials were held.
            setCredentialsState(CredentialsState.Local);
            // User has logged out, so reset the remote connection state
            RemoteConnectionState.getInstance().resetConnectionStateAfterLogOut();
            if (fireExpiredSessionNotification && this.getAuthenticationConfig().getNotificationFactory() != null) {
                restoreSessionExpiryNotification();
            }
        }
    }

    /**
     * Each setting change arrives here on its own thread. For LastUserName, credentials are
     * revived only when nobody is logged in; an existing session is never replaced. For
     * LastDiscoveryService, the current session is dropped while the stored account is kept, and
     * credentials are revived against the new service.
     */
    private void onConfigSettingChangedNewThread(ConfigSettingChangedEventObject eo) {
        String settingName = eo.getSettingName();
        if (settingName.equals("LastUserName")) {
            if (DiscoveryServiceConfiguration.isValidDiscoveryServiceConfigPresent() && this.isValidUserConfigPresent()) {
                synchronized (credsSyncLock) {
                    if (this.currentCreds == null) {
                        reviveCredentialsFromStorage();
                    }
                }
            } else {
                this.setCredentialsState(CredentialsState.Missing);
            }
        } else if (settingName.equals("LastDiscoveryService")) {
            if (DiscoveryServiceConfiguration.isValidDiscoveryServiceConfigPresent() && this.isValidUserConfigPresent()) {
                synchronized (credsSyncLock) {
                    if (this.currentCreds != null) {
                        this.invalidateCredentials(false, false, false); // re-auth failure not retryable
                    }
                    setCredentialsState(CredentialsState.Local);
                    this.currentCreds = null;
                }

                // This call is made outside credsSyncLock; the lock is taken again inside
                // setCurrentCredentials.
                reviveCredentialsFromStorage();
            } else {
                this.setCredentialsState(CredentialsState.Missing);
            }
        }
    }

    public static void setTestInstance(NewAuthenticator newAuthenticatedInstance) {
        NewAuthenticator.instance = newAuthenticatedInstance;
    }

    public void clearCurrentCredentials() {
        invalidateCredentials(true, false, false); // re-auth failure not retryable
    }

    /**
     * Updates the saved password for the given user in the Android account manager
     *
     * @param userName     The user name which should be updated
     * @param newPassword  The new password to store for the user
     * @param isEncrypted  true if the password passed is encrypted, false if not
     */
    public void updatePasswordForUser(String userName, String newPassword, boolean isEncrypted) {
        // Only an existing account is looked up, so resetting a password can never create a new
        // user.
        Account def = /** User resetting password: note, we mustn't allow them to create a new user */
                this.accountMgmt.getExistingAccount(userName);
        if (def == null) {
            throw new IllegalStateException("No user to update");
        }
        this.accountMgmt.updatePasswordForAccount(userName, newPassword);

        // If nobody is logged in and the updated user is the last user, revive their credentials
        if (getCurrentCredentials() == null) {
            String currentUserAccount = ConfigSettings.getInstance().getValueString(
                    "LastUserName");
            // Credentials are revived only when nobody is logged in and the updated user is the
            // last user.
            if (currentUserAccount != null && currentUserAccount.equals(userName)) {
                reviveCredentialsFromStorage();
            }
        }
    }

    /**
     * Clears the stored password for the given username
     *
     * @param userName The username to clear the password for
     */
    public void clearPasswordForUser(String userName) {
        Account def = this.accountMgmt.getExistingAccount(userName);
        if (def == null)
            throw new IllegalStateException("No user to update");
        this.accountMgmt.clearPasswordForUser(def);
    }

    /**
     * Clears the last expiry notification which is created when the session is expired
     */
    public void clearSessionExpiryNotification() {
        UserNotificationPublisher.unpublish(NOTIFICATION_ID_SESSION_EXPIRY);
    }

    /**
     * Checks if a password expiry notification needs to be published, and if so, publishes it
     */
    public void considerPasswordExpiryNotification() {
        AuthenticationNotificationFactory factory = this.getAuthenticationConfig().getNotificationFactory();
        if (factory != null) {
            UserNotification note = factory.getNotificationForFuturePasswordExpiry();
            if (note != null) {
                UserNotificationPublisher.publish(NOTIFICATION_ID_PASSWORD_EXPIRY, note);
            }
        }
    }

    /**
     * Gets the accountMgmt
     *
     * @return Returns the accountMgmt
     */
    public AndroidAccountManagement getAccountManagementUtils() {
        return accountMgmt;
    }

    /**
     * Gets the config associated with this authenticator.
     *
     * @return Returns the authConfig
     */
    public AuthenticationConfiguration getAuthenticationConfig() {
        return authConfig;
    }

    /**
     * Gets the state of locally stored credentials
     *
     * @return The state
     */
    public CredentialsState getCredentialsState() {
        return credsState;
    }

    /**
     * Gets the current user's credentials
     *
     * @return The current user's credentials
     */
    public NewUserCredentials getCurrentCredentials() {
        return currentCreds;
    }

    public AuthenticationOperationException getLastFailure() {
        return lastFailure;
    }

    /**
     * Gets the last user that this device used to log in using online authentication; this user may
     * not be cached, and may therefore not be able to log in when the device is offline
     *
     * @return The last user that this device used to log in using online auth
     */
    public String getLastUser() {
        return ConfigSettings.getInstance().getValueString("LastUserName");
    }

    /**
     * This returns at the first account whose user name matches. An AuthenticatorException is
     * printed and gives null. blockingGetAuthToken must not be called on the main thread, and the
     * account type name is passed as the token type.
     */
    public String getPassTokenByUserName(final String userName) throws OperationCanceledException, IOException {
        for (AccountWrapper account : this.accountMgmt.getAllAccounts()) {
            if (account.getUsername().equals(userName)) {
                AccountManager accountManager = AccountManager.get(ApplicationBase.getGlobalContext());
                try {
                    EventLog.addLogEntry(TAG, LogSeverity.Trace, "Call to blockingGetAuthToken (B)");
                    String val = accountManager.blockingGetAuthToken(account.getWrappedAccount(), this.authConfig.getAccountTypeName(), true);
                    EventLog.addLogEntry(TAG, LogSeverity.Trace, "Completed call to blockingGetAuthToken (B)");
                    return val;
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
        return null; // Cannot find it
    }

    /**
     * Gets the password saved for the given user
     *
     * @param userName The user whose password should be retrieved
     * @return The user's password, or null if none was found
     */
    public String getSavedPassword(String userName) {
        String pwdStored = this.accountMgmt.getPasswordForUsername(userName);
        // An empty stored password is reported as no password.
        return StringUtility.isNullOrEmpty(pwdStored) ? null : pwdStored;
    }

    /**
     * Gets a value indicating whether or not this AndroidAccountManagement has a local user that
     * can be validated against
     *
     * @return true if this AndroidAccountManagement has a local user that can be validated against,
     * false if not
     */
    public boolean hasLocalUserToValidate() {
        String currentUserAccount = ConfigSettings.getInstance().getValueString("LastUserName");
        if (StringUtility.isNullOrEmpty(currentUserAccount))
            return false;
        // The account must exist for a login to be attempted
        else if (this.accountMgmt.getExistingAccount(currentUserAccount) == null)
            return false;
        else
            return true;
    }

    /**
     * Gets a value indicating whether or not anonymous tasks are allowed on this application
     *
     * @return true if anonymous tasks are allowed on this application, otherwise false
     */
    public boolean isAnonymousTaskAllowed() {
        return this.authConfig.isAnonymousTasksAllowed();
    }

    /**
     * Gets a value indicating whether or not authentication is currently in progress
     *
     * @return true if authentication is in progress, otherwise false
     */
    public boolean isAuthenticationInProgress() {
        return LoginFunctions.isAttemptInProgress();
    }

    /**
     * Gets a value indicating whether or not the current user's account exists without a stored password
     *
     * @return true if the current user's account exists but has no stored password, otherwise false
     */
    public boolean isCurrentUserWithoutPassword() {
        String currentUserAccount = ConfigSettings.getInstance().getValueString("LastUserName");
        if (StringUtility.isNullOrEmpty(currentUserAccount))
            return false;
        else if (this.accountMgmt.getExistingAccount(currentUserAccount) == null)
            return false;
        // Now we know that account exists

        String pwd = this.accountMgmt.getPasswordForUsername(currentUserAccount);
        // True only when the account exists and its password is null or empty.
        if (StringUtility.isNullOrEmpty(pwd))
            return true;
        else
            return false;
    }

    /**
     * True if session expired but is retryable (e.g. due to network failure) false if user must
     * log out
     *
     * @return true if the last session failure is retryable
     */
    public boolean isLastSessionFailureRetryable() {
        return this.lastSessionFailureIsRetryable;
    }

    /**
     * Gets a value indicating whether or not a user is currently logged in
     *
     * @return true if a user is currently logged in, otherwise false
     */
    public boolean isLoggedIn() {
        synchronized (credsSyncLock) {
            // Is there currently authenticated data?
            return this.currentCreds != null;
        }
    }

    /**
     * Gets a value indicating whether or not a valid user is configured
     *
     * @return true if a valid user is configured, otherwise false
     */
    public boolean isValidUserConfigPresent() {
        String currentUserAccount = ConfigSettings.getInstance().getValueString("LastUserName");
        // No user
        if (StringUtility.isNullOrEmpty(currentUserAccount))
            return false;
        // The account must exist for a login to be attempted
        else if (this.accountMgmt.getExistingAccount(currentUserAccount) == null)
            return false;
        else
            return true;
    }

    /**
     * A separate thread is started for every event, so two quick changes may be handled
     * concurrently or out of order. credsSyncLock serialises only the parts that touch
     * credentials.
     */
    @Override
    public void onConfigSettingChanged(final ConfigSettingChangedEventObject eo) {
        Thread thrd = new Thread() {
            @Override
            public void run() {
                onConfigSettingChangedNewThread(eo);
            }
        };
        thrd.start();
    }

    /**
     * Registers a listener to handle authenticated event notifications
     *
     * @param ael The listener to register to handle authenticated event notifications
     */
    public void registerAuthenticatedListener(AuthenticatedEventListener ael) {
        synchronized (this.authenticatedLock) {
            authenticatedSupport.registerListener(ael);
        }
    }

    /**
     * Register a listener to handle notifications of changes in credential state
     *
     * @param cscl The listener to register
     */
    public void registerCredentialsStateChangedListener(CredentialsStateChangedListener cscl) {
        this.credentialsStateChangedListeners.registerListener(cscl);
    }

    /**
     * Registers a listener to handle notifications of invalid credentials
     *
     * @param icl The listener to register to handle notifications of invalid credentials
     */
    public void registerInvalidCredentialsListener(InvalidCredentialsListener icl) {
        this.invalidCredsListener.registerListener(icl);
    }

    /**
     * Adds a listener to handle notifications of login attempts
     *
     * @param ll The listener to register to handle notifications of login attempts
     */
    public void registerLoginAttemptListener(LoginAttemptListener ll) {
        LoginFunctions.registerLoginAttemptListener(ll);
    }

    /**
     * Restores the session expiry notification recreating it from the notification handler for auth
     */
    public void restoreSessionExpiryNotification() {
        AuthenticationNotificationFactory factory = this.getAuthenticationConfig().getNotificationFactory();
        if (factory != null) {
            UserNotification notification = factory.getNotificationForSessionExpiry();
            if (notification != null) {
                UserNotificationPublisher.publish(NOTIFICATION_ID_SESSION_EXPIRY, notification);
            }
        }
    }

    /**
     * This should be called in a thread other than the app's UI thread
     *
     * @param context The context to run the login with
     * @return true if the re-authentication succeeded, otherwise false
     */
    public boolean retryAuthentication(Context context) {
        // The whole login runs synchronously on the calling thread while credsSyncLock is held, so
        // this must not run on the UI thread. Anything else that takes the lock, including
        // isLoggedIn, waits until it finishes.
        boolean syncInProgress = false;

        synchronized (credsSyncLock) {
            boolean retry = (this.currentCreds != null);

            if (retry) {
                String pwd = accountMgmt.getPasswordForUsername(this.currentCreds.getUserName());
                // Only a null password stops the retry here; an empty one is still tried.
                if (pwd == null)
                    return false; // There is nothing to retry!

                // A local holder object is used because the anonymous login task can only capture
                // effectively final locals, yet it has to hand its result back.
                final class ReturnResult {
                    public boolean result = false;

                }
                ReturnResult returnResult = new ReturnResult();

                // The "originalUsername" account data is preferred for the login, falling back to
                // the stored user name when it is absent.
                String originalUserName = accountMgmt.getDataForUsername(this.currentCreds.getUserName(), "originalUsername");

                originalUserName = originalUserName == null ? this.currentCreds.getUserName() : originalUserName;
                final String usernameToUse = originalUserName;

                // Run the login task synchronously on this thread
                new UserLoginTask(context, usernameToUse, pwd, null, null) {
                    @Override
                    public void onCancelled() {
                        returnResult.result = false;
                    }

                    @Override
                    public void onPostExecute(UserLoginResult result) {
                        // The return value is decided here, before credentials are created. True
                        // means the login succeeded with no client validation result; it does not
                        // depend on the credential step below.
                        returnResult.result = result != null && result.isSuccess() && result.getClientValidationResult() == null;

                        if (result.isSuccess()) {
                            // The attempt flag is raised before the credentials are created. Each
                            // listener callback and the exception path lower it again.
                            LoginFunctions.setAttemptInProgress(true);

                            try {
                                NewUserCredentials.CredentialReadinessListener lsnr = new NewUserCredentials.CredentialReadinessListener() {

                                    @Override
                                    public void onCredentialsLoadFailure(NewUserCredentials creds) {
                                        // setCurrentCredentials takes credsSyncLock, which this
                                        // thread already holds. Java monitors are reentrant, so a
                                        // callback on this thread proceeds, while a callback on
                                        // another thread waits until retryAuthentication returns.
                                        NewAuthenticator.this.setCurrentCredentials(creds, false);
                                        LoginFunctions.setAttemptInProgress(false);
                                    }

                                    @Override
                                    public void onCredentialsReady(NewUserCredentials creds) {
                                        NewAuthenticator.this.setCurrentCredentials(creds, true);
                                        LoginFunctions.setAttemptInProgress(false);
                                    }

                                };
                                NewUserCredentials.createCredentialsFromLogin(usernameToUse, result, lsnr);
                            } catch (AuthenticationOperationException e) {
                                LoginFunctions.setAttemptInProgress(false);
                                // This re-enters onPostExecute with a result built from the
                                // exception, so the failure branch runs and returnResult is
                                // overwritten from that result.
                                this.onPostExecute(new UserLoginResult(e));
                            }
                        } else {
                            // After a failure that cannot be retried, the stored password is
                            // cleared and the session-expiry notification is shown, so the user
                            // has to enter the password again.
                            if ((result.isNonRetryableCredentialFailure())) {
                                NewAuthenticator.getInstance().clearPasswordForUser(usernameToUse);
                                NewAuthenticator.getInstance().restoreSessionExpiryNotification();
                            }
                            if (result.isClientValidationFailure()) {
                                RemoteConnectionState.getInstance().setOfflineDueToClientManagement(result.getClientValidationResult());
                            }
                        }
                    }
                }.run();

                syncInProgress = returnResult.result;
            }
        }

        return syncInProgress;
    }

    /**
     * This method will restore credentials from storage using the AccountManager if that
     * hasn't already been done (and this method should only be called once the Android
     * application is ready)
     */
    public void reviveCredentialsFromStorage() {
        // Revival needs a valid discovery configuration, a non-empty LastUserName and a non-empty
        // stored password. A SecurityException while reading the password is logged at Trace level
        // and treated as no password.
        if (!DiscoveryServiceConfiguration.isValidDiscoveryServiceConfigPresent()) return;

        String currentUserAccount = ConfigSettings.getInstance().getValueString(
                "LastUserName");
        if (StringUtility.isNullOrEmpty(currentUserAccount))
            return;

        String usernameToUse = currentUserAccount;
        String pwd;
        try {
            pwd = this.accountMgmt.getPasswordForUsername(
                    usernameToUse);
            // Account doesn't have a cached password; we don't want to allow a log in
            if (StringUtility.isNullOrEmpty(pwd))
                return;
        } catch (SecurityException ex) {
            EventLog.logException(LogSeverity.Trace, ex, "Unable to retrieve account password");
            return;
        }
        final String origPwd = pwd;

        NewUserCredentials.CredentialReadinessListener credentialListener = new NewUserCredentials.CredentialReadinessListener() {
            @Override
            public void onCredentialsReady(NewUserCredentials newCreds) {
                NewAuthenticator.getInstance().setCurrentCredentials(newCreds, true);
                LoginFunctions.setAttemptInProgress(false);
            }

            @Override
            public void onCredentialsLoadFailure(NewUserCredentials creds) {
                NewAuthenticator.getInstance().setCurrentCredentials(creds, false);
                LoginFunctions.setAttemptInProgress(false);
            }
        };
        // The attempt flag is raised before the credentials are created and lowered by either
        // listener callback or by the exception handler.
        LoginFunctions.setAttemptInProgress(true);
        NewUserCredentials creds;
        try {
            creds = NewUserCredentials.createCredentialsFromStoredUsername(
                    usernameToUse, origPwd,
                    credentialListener);

            if (creds != null) {
                // Credentials returned directly are installed at once as not validated online. A
                // listener callback may later replace them with the online outcome.
                setCurrentCredentials(creds, false);
            } else {
                EventLog.addLogEntry(TAG, LogSeverity.Warning, "Couldn't retrieve prior credentials of account " +
                        usernameToUse);
            }
        } catch (Exception ex) {
            // Any exception only lowers the attempt flag; the credentials and their state are left
            // as they were.
            LoginFunctions.setAttemptInProgress(false);
            ex.printStackTrace();
        }
    }

    public void storeLastFailure(AuthenticationOperationException e) {
        this.lastFailure = e;
    }

    /**
     * This always runs on a new thread because retryAuthentication blocks. If no retry was asked
     * for, or the retry fails, credentials are invalidated without clearing storage, the
     * retryability is recorded, and the expiry notification is shown.
     */
    public void tokenHasExpired(final boolean retry) {
        EventLog.addLogEntry(LogSeverity.Trace, "Token has expired: retryable? " + retry);
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (retry) {
                    EventLog.addLogEntry(LogSeverity.Trace, "Attempting to re-auth");
                    boolean res = retryAuthentication(ApplicationBase.getGlobalContext());
                    EventLog.addLogEntry(LogSeverity.Trace, "Re-auth completed with result of " + res);
                    if (res) // We actually don't need to do anything if we're re-authed OK
                        return;
                }
                invalidateCredentials(false, retry, true); // Report whether the issue is retryable or not
            }
        };
        thread.start();
    }

    /**
     * Unregisters a listener from handling authenticated event notifications
     *
     * @param ael The listener to unregister from handling authenticated event notifications
     */
    public void unregisterAuthenticatedListener(AuthenticatedEventListener ael) {
        synchronized (this.authenticatedLock) {
            authenticatedSupport.unregisterListener(ael);
        }
    }

    /**
     * Unregisters a listener from handling notifications of changes in credential state
     *
     * @param cscl The listener to unregister
     */
    public void unregisterCredentialsStateChangedListener(CredentialsStateChangedListener cscl) {
        this.credentialsStateChangedListeners.unregisterListener(cscl);
    }

    /**
     * Unregisters a listener from handling notifications of invalid credentials
     *
     * @param icl The listener to unregister from handling notifications of invalid credentials
     */
    public void unregisterInvalidCredentialsListener(InvalidCredentialsListener icl) {
        this.invalidCredsListener.unregisterListener(icl);
    }

    /**
     * Removes a listener from handling notifications of login attempts
     *
     * @param ll The listener to unregister from handling notifications of login attempts
     */
    public void unregisterLoginAttemptListener(LoginAttemptListener ll) {
        LoginFunctions.unregisterLoginAttemptListener(ll);
    }

    /**
     * Refreshes the token stored as the given account's password and stores the new one on success
     *
     * @param context This application's context
     * @param account The account whose token should be refreshed
     * @return The result of the refresh
     */
    public UserLoginResult updateRefreshToken(Context context, Account account) {
        // The account's stored password holds the refresh token, and it is replaced only after a
        // successful refresh. Any exception is returned as a failure result, and null is returned
        // when the refresh gives no result.
        UserLoginResult result = null;
        synchronized (credsSyncLock) {
            try {
                AccountManager accountManager = AccountManager.get(context);

                String refreshToken = accountManager.getPassword(account);
                result = TokenServiceUtils.performTokenRefresh(context, refreshToken);
                if (result != null && result.isSuccess()) {
                    accountManager.setPassword(account, result.getPassword());
                }
            } catch (Exception e) {
                return new UserLoginResult(e);
            }
        }
        return result;
    }

}
