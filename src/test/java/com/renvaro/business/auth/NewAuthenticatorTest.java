/*
 * Drives NewAuthenticator as the app does: signing in through the sign-in screen, reviving the
 * last user on restart, signing out, handling an expired token and switching users. Each test
 * starts a fresh StandInServer and removes the session-expiry notification first, so one left from
 * an earlier test cannot satisfy a check. signedIn waits for the sign-in screen to finish and
 * returns the shared instance. storedToken reads the auth token the device AccountManager holds
 * for a user.
 */
package com.renvaro.business.auth;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.renvaro.StandIn;
import com.renvaro.business.AuthenticatorActivity;
import com.renvaro.business.CredentialsState;
import com.renvaro.business.config.ConfigSettings;
import com.renvaro.business.tasks.TaskManager;
import com.renvaro.business.usernotifications.UserNotificationPublisher;
import com.renvaro.standin.StandInServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * NewAuthenticator as the app and its screens call it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAuthenticatorTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // Cleared before each test because the expiry checks only look for whether the
        // notification is present.
        UserNotificationPublisher.unpublish(NewAuthenticator.NOTIFICATION_ID_SESSION_EXPIRY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static AccountManager accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication());
    }

    private static NewAuthenticator signedIn(String user, String password) throws Exception {
        AuthenticatorActivity screen = StandIn.signIn(user, password);
        // The screen finishes only once sign-in has completed, so its finishing is the signal to
        // continue.
        assertTrue(StandIn.waitUntil(screen::isFinishing, 15000));
        NewAuthenticator na = NewAuthenticator.getInstance();
        assertEquals(user, na.getCurrentCredentials().getUserName());
        return na;
    }

    private static String storedToken(NewAuthenticator na, String user) {
        AuthenticationConfiguration config = na.getAuthenticationConfig();
        // The account is keyed by user name and the configured account type, and the token by the
        // configured token type. A user with no account gives null.
        return accounts().peekAuthToken(new Account(user, config.getAccountTypeName()), config.getAuthTokenType());
    }

    @Test
    public void revivesTheLastUserAtStartLocalThenValid() throws Exception {
        AuthenticationConfiguration config = signedIn("alice", "Passw0rd!").getAuthenticationConfig();

        // The app starts again: a new authenticator over the same device accounts and settings.
        NewAuthenticator.createInstance(config);
        NewAuthenticator na = NewAuthenticator.getInstance();
        List<CredentialsState> states = new CopyOnWriteArrayList<>();
        // Registered before reviving, so the Local state reported during the revive is captured.
        // The list is copy-on-write because states arrive from another thread while it is polled.
        na.registerCredentialsStateChangedListener(e -> states.add(e));
        na.reviveCredentialsFromStorage();

        assertEquals("alice", na.getCurrentCredentials().getUserName());
        assertTrue(StandIn.waitUntil(() -> states.contains(CredentialsState.Valid), 15000));
        // Reviving reports exactly Local and then Valid, in that order, once the server accepts
        // the stored credentials.
        assertEquals(states.toString(), List.of(CredentialsState.Local, CredentialsState.Valid), states);
    }

    @Test
    public void clearCurrentCredentialsSignsOutAndRemovesTheAccount() throws Exception {
        NewAuthenticator na = signedIn("alice", "Passw0rd!");
        na.clearCurrentCredentials();
        // Removing the account completes asynchronously, so it is polled. LastUserName ends as an
        // empty string, not null.
        assertTrue(StandIn.waitUntil(() -> accounts().getAccounts().length == 0, 5000));
        assertNull(na.getCurrentCredentials());
        assertFalse(na.isLoggedIn());
        assertEquals("", ConfigSettings.getInstance().getValueString("LastUserName"));
    }

    @Test
    public void tokenHasExpiredSignsInAgainElsePublishesTheSessionExpiry() throws Exception {
        NewAuthenticator na = signedIn("alice", "Passw0rd!");
        String first = storedToken(na, "alice");

        // With a saved password that still matches, the expiry signs in again: the stored token
        // changes, the server counts the new one live, and no expiry notification is shown.
        na.tokenHasExpired(true);
        assertTrue(StandIn.waitUntil(() -> !first.equals(storedToken(na, "alice")), 15000));
        assertTrue(server.getData().isTokenLive(storedToken(na, "alice")));
        assertTrue(StandIn.waitUntil(() -> na.getCredentialsState() == CredentialsState.Valid && !na.isAuthenticationInProgress(), 15000));
        assertFalse(StandIn.notification(NewAuthenticator.NOTIFICATION_ID_SESSION_EXPIRY) != null);

        // The stored password no longer matches the server's: the retry fails.
        na.updatePasswordForUser("alice", "stale", false);
        na.tokenHasExpired(true);
        assertTrue(StandIn.waitUntil(() -> StandIn.notification(NewAuthenticator.NOTIFICATION_ID_SESSION_EXPIRY) != null, 15000));
        // The credentials go first, then the state becomes Local.
        assertTrue(StandIn.waitUntil(() -> na.getCurrentCredentials() == null
                && na.getCredentialsState() == CredentialsState.Local, 15000));
        assertTrue(na.isLastSessionFailureRetryable());
        // After the failed retry the failure is marked retryable and the saved password is
        // removed.
        assertNull(na.getSavedPassword("alice"));
    }

    @Test
    public void setCurrentCredentialsToNullClearsTheSignedInUser() throws Exception {
        NewAuthenticator na = signedIn("alice", "Passw0rd!");
        // Passing null has the same visible effect as signing out: nobody is logged in and
        // LastUserName is empty.
        na.setCurrentCredentials(null);
        assertFalse(na.isLoggedIn());
        assertEquals("", ConfigSettings.getInstance().getValueString("LastUserName"));
    }

    @Test
    public void aUserChangeWipesThePreviousUsersTasks() throws Exception {
        signedIn("alice", "Passw0rd!");
        File task = new File(TaskManager.getTasksDirectory(), "left-by-alice.task");
        // Creates the tasks directory if it is not there yet, so the file can be made.
        assertTrue(task.getParentFile().isDirectory() || task.getParentFile().mkdirs());
        assertTrue(task.createNewFile());

        // Signing in a different user deletes the tasks the previous user left behind.
        signedIn("carol", "Welcome1");
        assertFalse(task.exists());
    }
}
