/*
 * Static, process-wide login state and helpers. setAttemptInProgress is the single writer of the
 * attempt flag and notifies registered listeners on each change; UserLoginTask and
 * createCredentialsFromLoginResult both raise and lower it. createCredentialsFromLoginResult
 * blocks its caller until the credentials' readiness callback has run, then triggers the password
 * expiry check.
 */
package com.renvaro.business.auth;

import com.renvaro.business.UserLoginResult;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Shared login helpers: the "attempt in progress" flag and its listeners, the step from a login
 * result to credentials, and the classification of Identity fault codes.
 */
public final class LoginFunctions {

    private static final String TAG = "LoginFunctions";

    /** Fault: unknown user or bad password. */
    public static final int FAULT_UNKNOWN_USER_OR_BAD_PASSWORD = 54001;
    /** Fault: invalid or expired token. */
    public static final int FAULT_INVALID_OR_EXPIRED_TOKEN = 54004;

    /**
     * Copy-on-write, so setAttemptInProgress can iterate while listeners register or unregister on
     * other threads, without holding a lock.
     */
    private static final List<LoginAttemptListener> attemptListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so isAttemptInProgress can read it without the lock.
     */
    private static volatile boolean attemptInProgress = false;

    private LoginFunctions() {
    }

    public static boolean isAttemptInProgress() {
        return attemptInProgress;
    }

    /**
     * Sets the flag; listeners are told only when it changes.
     */
    public static void setAttemptInProgress(boolean inProgress) {
        boolean changed;
        // Comparing and setting under the class lock makes exactly one of two racing callers see
        // the change; listeners are then called outside the lock.
        synchronized (LoginFunctions.class) {
            changed = attemptInProgress != inProgress;
            // The flag is not a count: a nested true is no change, and the first false clears it
            // for everyone.
            attemptInProgress = inProgress;
        }
        if (changed) {
            for (LoginAttemptListener listener : attemptListeners) {
                try {
                    listener.onLoginAttemptStateChanged(inProgress);
                } catch (RuntimeException e) {
                    // A throwing listener is logged and does not stop the others from being told.
                    EventLog.logException(TAG, e);
                }
            }
        }
    }

    public static void registerLoginAttemptListener(LoginAttemptListener listener) {
        // Null and duplicate registrations are ignored, so a listener is told at most once per
        // change.
        if (listener != null && !attemptListeners.contains(listener)) {
            attemptListeners.add(listener);
        }
    }

    public static void unregisterLoginAttemptListener(LoginAttemptListener listener) {
        attemptListeners.remove(listener);
    }

    /**
     * Creates the credentials for a successful login and waits until the listener has heard
     * whether they are ready or failed to load, so the caller can report the outcome knowing the
     * credentials are in place. The attempt flag is raised meanwhile. Must not be called on the
     * UI thread, as loading credentials talks to the Identity service.
     *
     * @param enteredUserName The user name as the user typed it
     * @param result          The successful login result
     * @param listener        Told once whether the credentials are ready
     * @return The credentials
     */
    public static NewUserCredentials createCredentialsFromLoginResult(String enteredUserName,
                                                                      UserLoginResult result,
                                                                      final NewUserCredentials.CredentialReadinessListener listener)
            throws AuthenticationOperationException {
        if (result == null || !result.isSuccess()) {
            throw new AuthenticationOperationException("Cannot create credentials from an unsuccessful login");
        }
        // Counted down by whichever relay callback runs first; the caller blocks on it below.
        final CountDownLatch heard = new CountDownLatch(1);
        NewUserCredentials.CredentialReadinessListener relay = new NewUserCredentials.CredentialReadinessListener() {
            @Override
            public void onCredentialsReady(NewUserCredentials credentials) {
                try {
                    // The finally blocks lower the flag and release the latch even when the
                    // caller's listener throws, so a listener failure never leaves the waiting
                    // thread blocked.
                    if (listener != null) listener.onCredentialsReady(credentials);
                } finally {
                    setAttemptInProgress(false);
                    heard.countDown();
                }
            }

            @Override
            public void onCredentialsLoadFailure(NewUserCredentials credentials) {
                try {
                    if (listener != null) listener.onCredentialsLoadFailure(credentials);
                } finally {
                    setAttemptInProgress(false);
                    heard.countDown();
                }
            }
        };

        // Raised before the credentials are created so listeners see the attempt through the load;
        // the relay lowers it.
        setAttemptInProgress(true);
        NewUserCredentials credentials = null;
        try {
            credentials = NewUserCredentials.createCredentialsFromLogin(enteredUserName, result, relay);
        } catch (RuntimeException e) {
            // Any unchecked failure is wrapped, naming the user the service returned rather than
            // the name typed.
            throw new AuthenticationOperationException(e, "Unable to store the credentials of " + result.getUserName());
        } finally {
            if (credentials == null) {
                // The listener will not be told, so nothing else lowers the flag.
                setAttemptInProgress(false);
            }
        }

        try {
            // Waits without a timeout until a relay callback has run.
            heard.await();
        } catch (InterruptedException e) {
            // The interrupt status is restored and the method goes on to return the credentials,
            // which may not be ready yet.
            Thread.currentThread().interrupt();
            EventLog.addLogEntry(TAG, LogSeverity.Warning, "Interrupted while waiting for credentials to load");
        }
        // The credentials' own check ran before the listener made them current, so it saw none.
        NewAuthenticator.getInstance().considerPasswordExpiryNotification();
        return credentials;
    }

    /**
     * Whether a service fault code means the user's credentials or token were not accepted.
     */
    public static boolean isErrorCodeAnAuthenticationFailure(int errorCode) {
        return errorCode == FAULT_UNKNOWN_USER_OR_BAD_PASSWORD || errorCode == FAULT_INVALID_OR_EXPIRED_TOKEN;
    }

    /**
     * Whether logging in again with the stored password may cure an authentication failure: an
     * expired token can be renewed, a rejected password cannot.
     */
    public static boolean isAuthFailureRetryable(int errorCode) {
        return errorCode == FAULT_INVALID_OR_EXPIRED_TOKEN;
    }
}
