package com.renvaro.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.renvaro.StandIn;
import com.renvaro.business.auth.LoginAttemptListener;
import com.renvaro.business.auth.LoginFunctions;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.auth.NewUserCredentials;
import com.renvaro.business.usernotifications.UserNotificationPublisher;
import com.renvaro.standin.StandInServer;

import com.renvaro.common.ByteArrayStringConverter;
import com.renvaro.services.identity.Permission;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;


import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account manager's sign-in screen against the stand-in server, and what the credentials hold
 * after sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        UserNotificationPublisher.unpublish(NewAuthenticator.NOTIFICATION_ID_PASSWORD_EXPIRY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static AccountManager accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication());
    }

    private static String errorText(Activity screen) {
        return ((TextView) screen.findViewById(R.id.identity_error)).getText().toString();
    }

    @Test
    public void knownUserSignsInAndReturnsTheAccount() throws Exception {
        AuthenticatorActivity screen = StandIn.signIn("alice", "Passw0rd!");
        assertTrue(StandIn.waitUntil(screen::isFinishing, 15000));
        NewAuthenticator na = NewAuthenticator.getInstance();
        String type = na.getAuthenticationConfig().getAccountTypeName();
        Account account = new Account("alice", type);
        assertEquals("Passw0rd!", accounts().getPassword(account));
        String token = accounts().peekAuthToken(account, na.getAuthenticationConfig().getAuthTokenType());
        assertTrue(server.getData().isTokenLive(token));
        assertEquals("alice", na.getCurrentCredentials().getUserName());
        assertEquals(CredentialsState.Valid, na.getCredentialsState());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("alice", result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(type, result.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        AuthenticatorActivity screen = StandIn.signIn("alice", "nope");
        assertTrue(StandIn.waitUntil(() -> !errorText(screen).isEmpty(), 15000));
        assertEquals(screen.getString(R.string.activity_authenticator_errorAuthenticating,
                screen.getString(R.string.activity_authenticator_unknownUserOrBadPassword)), errorText(screen));
        assertFalse(screen.isFinishing());
        assertNull(NewAuthenticator.getInstance().getCurrentCredentials());
        assertEquals(0, accounts().getAccounts().length);
    }

    @Test
    public void emptyUserNameShowsItsError() throws Exception {
        AuthenticatorActivity screen = StandIn.signIn("", "Passw0rd!");
        assertTrue(StandIn.waitUntil(() -> !errorText(screen).isEmpty(), 5000));
        assertEquals(screen.getString(R.string.activity_authenticator_noUserNameError), errorText(screen));
        assertFalse(screen.isFinishing());
    }

    /** bob: the server asks for a code; the code screen's answer completes the sign-in, and bob's
     * near password expiry (3 days) publishes the notice. */
    @Test
    public void additionalVerificationSignsInWithTheCodeAndWarnsOfExpiry() throws Exception {
        AuthenticatorActivity screen = StandIn.signIn("bob", "Secret99");
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        assertTrue(StandIn.waitUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivityForResult()) != null, 15000));
        assertEquals(AdditionalVerificationActivity.class.getName(), next[0].intent.getComponent().getClassName());
        assertNull(NewAuthenticator.getInstance().getCurrentCredentials());

        AdditionalVerificationActivity codeScreen = Robolectric.buildActivity(AdditionalVerificationActivity.class,
                next[0].intent).setup().get();
        ((EditText) codeScreen.findViewById(R.id.additionalVerification_code)).setText("246810");
        codeScreen.findViewById(R.id.additionalVerification_ok).performClick();
        shadowOf(screen).receiveResult(next[0].intent, shadowOf(codeScreen).getResultCode(),
                shadowOf(codeScreen).getResultIntent());

        assertTrue(StandIn.waitUntil(screen::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        NewAuthenticator na = NewAuthenticator.getInstance();
        assertEquals("bob", na.getCurrentCredentials().getUserName());
        assertEquals(CredentialsState.Valid, na.getCredentialsState());
        assertTrue(StandIn.waitUntil(() -> StandIn.notification(NewAuthenticator.NOTIFICATION_ID_PASSWORD_EXPIRY) != null, 5000));
    }

    @Test
    public void cancelInTheProgressDialogCancelsTheAttempt() throws Exception {
        CountDownLatch pressed = new CountDownLatch(1);
        LoginAttemptListener hold = inProgress -> {
            try {
                if (inProgress) pressed.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        LoginFunctions.registerLoginAttemptListener(hold);
        try {
            AuthenticatorActivity screen = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
            ((EditText) screen.findViewById(R.id.identity_userName)).setText("alice");
            ((EditText) screen.findViewById(R.id.identity_password)).setText("Passw0rd!");
            screen.handleLogin(null);
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            pressed.countDown();
            assertFalse(StandIn.waitUntil(screen::isFinishing, 2000));
            assertFalse(progress.isShowing());
            assertEquals(0, accounts().getAccounts().length);
            assertNull(NewAuthenticator.getInstance().getCurrentCredentials());
        } finally {
            LoginFunctions.unregisterLoginAttemptListener(hold);
        }
    }

    /** alice: data key, permissions, properties and expiry date from the server; 30 days to expiry
     * publishes no notice. */
    @Test
    public void credentialsHoldTheUsersDataAfterSignIn() throws Exception {
        AuthenticatorActivity screen = StandIn.signIn("alice", "Passw0rd!");
        assertTrue(StandIn.waitUntil(screen::isFinishing, 15000));
        NewUserCredentials creds = NewAuthenticator.getInstance().getCurrentCredentials();

        byte[] key = MessageDigest.getInstance("SHA-256").digest("alice data key".getBytes(StandardCharsets.UTF_8));
        assertEquals(ByteArrayStringConverter.toString(key),
                accounts().getUserData(creds.getAccount(), "com.renvaro.UserCredentials.encryptedDataKey"));
        File file = new File(screen.getFilesDir(), "notes.dat");
        EncryptedDataSerialiser.save("field notes", file);
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("field notes"));
        assertEquals("field notes", EncryptedDataSerialiser.load(file));

        assertTrue(creds.hasPermission(UserPermissions.createAccessFormPermission("Repair")));
        assertTrue(creds.hasPermission(permission("Upload", "Logs")));
        assertFalse(creds.hasPermission(permission("Delete", "Logs")));
        assertFalse(creds.hasPermission(UserPermissions.AdministerSystem));

        assertEquals("60", creds.getUserProperties().getUserProperty("GPSPollFrequency"));
        long days = (creds.getPasswordExpiryDate().millis - System.currentTimeMillis()) / 86400000L;
        assertTrue("days to expiry " + days, days >= 29 && days <= 30);
        assertFalse(StandIn.notification(NewAuthenticator.NOTIFICATION_ID_PASSWORD_EXPIRY) != null);
    }

    /** carol: Authenticate is refused (fault 50012), so the sign-in goes through AuthenticateUser;
     * AdministerSystem grants any permission; an Access right on a form is not AccessAllForms. */
    @Test
    public void authenticateUserFallbackAndAdministerSystemRanking() throws Exception {
        AuthenticatorActivity screen = StandIn.signIn("carol", "Welcome1");
        assertTrue(StandIn.waitUntil(screen::isFinishing, 15000));
        NewUserCredentials creds = NewAuthenticator.getInstance().getCurrentCredentials();
        assertEquals("carol", creds.getUserName());
        assertTrue(creds.hasPermission(UserPermissions.createAccessFormPermission("Repair")));
        assertTrue(creds.hasPermission(UserPermissions.AccessAllForms));
        assertTrue(creds.hasPermission(permission("Delete", "Logs")));
    }

    private static Permission permission(String action, String resource) {
        Permission p = new Permission();
        p.setAction(action);
        p.setResource(resource);
        return p;
    }
}
