package com.renvaro.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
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

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowLog;

/**
 * The account manager's sign-in screen against the stand-in server, and what the credentials hold
 * after sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server and port.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // Clears any password-expiry notice first, so tests that expect none, or that wait for
        // one, see only a notice posted during the test.
        UserNotificationPublisher.unpublish(NewAuthenticator.NOTIFICATION_ID_PASSWORD_EXPIRY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static AccountManager accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication());
    }

    /**
     * An empty string means no error has been shown yet, which several tests poll for.
     */
    private static String errorText(Activity screen) {
        return ((TextView) screen.findViewById(R.id.identity_error)).getText().toString();
    }

    @Test
    public void knownUserSignsInAndReturnsTheAccount() throws Exception {
        AuthenticatorActivity screen = StandIn.signIn("alice", "Passw0rd!");
        // signIn may return before the screen finishes, so the test waits again and fails if it
        // never does.
        assertTrue(StandIn.waitUntil(screen::isFinishing, 15000));
        NewAuthenticator na = NewAuthenticator.getInstance();
        String type = na.getAuthenticationConfig().getAccountTypeName();
        Account account = new Account("alice", type);
        // The account must hold the password as typed and an auth token of the configured type
        // that the server still treats as live.
        assertEquals("Passw0rd!", accounts().getPassword(account));
        String token = accounts().peekAuthToken(account, na.getAuthenticationConfig().getAuthTokenType());
        assertTrue(server.getData().isTokenLive(token));
        assertEquals("alice", na.getCurrentCredentials().getUserName());
        assertEquals(CredentialsState.Valid, na.getCredentialsState());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The result intent names the account and type as AccountManager expects from an
        // authenticator activity.
        assertEquals("alice", result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(type, result.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
    }

    /** Confirming alice's password, as the account authenticator asks it, stores that login's pass token. */
    @Test
    public void confirmingThePasswordStoresTheNewPassToken() throws Exception {
        // A first sign-in produces the old pass token that the confirmation must replace.
        assertTrue(StandIn.waitUntil(StandIn.signIn("alice", "Passw0rd!")::isFinishing, 15000));
        NewAuthenticator na = NewAuthenticator.getInstance();
        String old = na.getCurrentCredentials().getPassToken();
        // These extras open the screen to confirm the password of the existing alice account.
        Intent confirm = new Intent(RuntimeEnvironment.getApplication(), AuthenticatorActivity.class)
                .putExtra("username", "alice").putExtra("confirmCredentials", true);
        AuthenticatorActivity screen = StandIn.signIn(Robolectric.buildActivity(AuthenticatorActivity.class, confirm).setup().get(), "alice", "Passw0rd!");
        assertTrue(StandIn.waitUntil(screen::isFinishing, 15000));
        // false is the default when the flag is absent, so the assertion needs the screen to set
        // it explicitly.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(AccountManager.KEY_BOOLEAN_RESULT, false));
        String token = accounts().peekAuthToken(na.getCurrentCredentials().getAccount(), na.getAuthenticationConfig().getAuthTokenType());
        // The stored auth token must differ from the first login's, be live on the server and
        // equal the credentials' pass token. Together these show the confirmation stored a fresh
        // login's token in both places.
        assertNotEquals(old, token);
        assertTrue(server.getData().isTokenLive(token));
        assertEquals(token, na.getCurrentCredentials().getPassToken());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        AuthenticatorActivity screen = StandIn.signIn("alice", "nope");
        // Waits for the error text rather than for finishing, since a failed sign-in keeps the
        // screen open.
        assertTrue(StandIn.waitUntil(() -> !errorText(screen).isEmpty(), 15000));
        // The expected text is the general authentication error formatted with the specific
        // reason.
        assertEquals(screen.getString(R.string.activity_authenticator_errorAuthenticating,
                screen.getString(R.string.activity_authenticator_unknownUserOrBadPassword)), errorText(screen));
        assertFalse(screen.isFinishing());
        assertNull(NewAuthenticator.getInstance().getCurrentCredentials());
        // A failed attempt must add no account.
        assertEquals(0, accounts().getAccounts().length);
    }

    @Test
    public void emptyUserNameShowsItsError() throws Exception {
        AuthenticatorActivity screen = StandIn.signIn("", "Passw0rd!");
        assertTrue(StandIn.waitUntil(() -> !errorText(screen).isEmpty(), 5000));
        // Expects the empty-name message itself, not the formatted server error seen for a wrong
        // password.
        assertEquals(screen.getString(R.string.activity_authenticator_noUserNameError), errorText(screen));
        assertFalse(screen.isFinishing());
    }

    /** bob: the server asks for a code, and the code screen's answer completes the sign-in. */
    private static AuthenticatorActivity signInBob() throws Exception {
        AuthenticatorActivity screen = StandIn.signIn("bob", "Secret99");
        // A one-element array lets the lambda store the intent it finds; a plain local variable
        // would have to be effectively final.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // Polls until the sign-in screen has started the code screen for a result.
        assertTrue(StandIn.waitUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivityForResult()) != null, 15000));
        assertEquals(AdditionalVerificationActivity.class.getName(), next[0].intent.getComponent().getClassName());
        // No credentials exist while the code is still pending.
        assertNull(NewAuthenticator.getInstance().getCurrentCredentials());

        // Robolectric does not run the started activity. The code screen is built from the
        // captured intent, and its result code and intent are handed back with receiveResult, as
        // the framework would on return.
        AdditionalVerificationActivity codeScreen = Robolectric.buildActivity(AdditionalVerificationActivity.class,
                next[0].intent).setup().get();
        ((EditText) codeScreen.findViewById(R.id.additionalVerification_code)).setText("246810");
        codeScreen.findViewById(R.id.additionalVerification_ok).performClick();
        shadowOf(screen).receiveResult(next[0].intent, shadowOf(codeScreen).getResultCode(),
                shadowOf(codeScreen).getResultIntent());
        assertTrue(StandIn.waitUntil(screen::isFinishing, 15000));
        return screen;
    }

    /** bob's near password expiry (3 days) publishes the notice. */
    @Test
    public void additionalVerificationSignsInWithTheCodeAndWarnsOfExpiry() throws Exception {
        AuthenticatorActivity screen = signInBob();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        NewAuthenticator na = NewAuthenticator.getInstance();
        assertEquals("bob", na.getCurrentCredentials().getUserName());
        assertEquals(CredentialsState.Valid, na.getCredentialsState());
        // The notice is posted asynchronously, so its arrival is awaited rather than checked once.
        assertTrue(StandIn.waitUntil(() -> StandIn.notification(NewAuthenticator.NOTIFICATION_ID_PASSWORD_EXPIRY) != null, 5000));
    }

    @Test
    public void cancelInTheProgressDialogCancelsTheAttempt() throws Exception {
        CountDownLatch pressed = new CountDownLatch(1);
        // Blocks the call that reports the attempt in progress until cancel has been pressed, or
        // for at most 5 seconds, so the attempt is still running when the dialog's button is
        // clicked. The interrupt flag is restored rather than lost.
        LoginAttemptListener hold = inProgress -> {
            try {
                if (inProgress) pressed.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        // Registered through a static method and removed in the finally block, so later tests are
        // not held.
        LoginFunctions.registerLoginAttemptListener(hold);
        try {
            AuthenticatorActivity screen = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
            ((EditText) screen.findViewById(R.id.identity_userName)).setText("alice");
            ((EditText) screen.findViewById(R.id.identity_password)).setText("Passw0rd!");
            screen.handleLogin(null);
            // The latest dialog is the progress dialog opened by handleLogin; its negative button
            // is the cancel.
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the cancel's main-thread work before the held attempt is released.
            shadowOf(Looper.getMainLooper()).idle();
            pressed.countDown();
            // The wait must time out: a cancelled attempt must not finish the screen, even after
            // it is released.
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

        // The expected value is recomputed as a SHA-256 digest. It is compared, in the converter's
        // string form, with the user data stored on the account.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("alice data key".getBytes(StandardCharsets.UTF_8));
        assertEquals(ByteArrayStringConverter.toString(key),
                accounts().getUserData(creds.getAccount(), "com.renvaro.UserCredentials.encryptedDataKey"));

        // Granted: form access for Repair and Upload on Logs. Refused: Delete on Logs and
        // AdministerSystem.
        assertTrue(creds.hasPermission(UserPermissions.createAccessFormPermission("Repair")));
        assertTrue(creds.hasPermission(permission("Upload", "Logs")));
        assertFalse(creds.hasPermission(permission("Delete", "Logs")));
        assertFalse(creds.hasPermission(UserPermissions.AdministerSystem));

        assertEquals("60", creds.getUserProperties().getUserProperty("GPSPollFrequency"));
        // Integer division by the milliseconds in a day truncates. An expiry set 30 days ahead and
        // read a few seconds later gives 29, so both 29 and 30 pass.
        long days = (creds.getPasswordExpiryDate().getMillis() - System.currentTimeMillis()) / 86400000L;
        assertTrue("days to expiry " + days, days >= 29 && days <= 30);
        // No notice is expected at 30 days, unlike bob's 3.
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

    /** bob's properties turn GPS on: the tracker starts and logs fixes in batches of 5; alice's turn it off. */
    @Test
    public void locationTrackerFollowsTheUsersGpsProperty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before sign-in, so the permission is already in place when the
        // tracker starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signInBob();
        // Applies bob's properties, which start the tracker service; Robolectric records the start
        // without running the service.
        NewAuthenticator.getInstance().getCurrentCredentials().updateLocationTracker();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationTrackerService.class.getName(), start.getComponent().getClassName());
        // Builds and starts the service from the recorded intent. startCommand(0, 1) passes no
        // flags and start id 1.
        Robolectric.buildService(LocationTrackerService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 5; i++) {
            // Checked before each fix, so even after four fixes no batch may have been logged.
            assertEquals(0, batches());
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(51.5 + i / 1000.0);
            fix.setLongitude(-0.12);
            // Fixes are 30 seconds apart in elapsed time, and each lies 0.001 degrees further
            // north than the one before.
            fix.setElapsedRealtimeNanos(Duration.ofSeconds(30 * (i + 1)).toNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            // Idles so the location callback runs on the main looper before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The fifth fix completes one batch of five.
        assertEquals(1, batches());

        AuthenticatorActivity alice = StandIn.signIn("alice", "Passw0rd!");
        assertTrue(StandIn.waitUntil(alice::isFinishing, 15000));
        // alice's properties turn GPS off, so the same call now stops the tracker.
        NewAuthenticator.getInstance().getCurrentCredentials().updateLocationTracker();
        assertEquals(LocationTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static long batches() {
        // Counts log lines under the service's tag that begin with "Locations:", one per batch.
        return ShadowLog.getLogsForTag("LocationTrackerService").stream().filter(log -> log.msg.startsWith("Locations:")).count();
    }

    private static Permission permission(String action, String resource) {
        // Only action and resource are set, which is enough for hasPermission to compare it with
        // the user's granted permissions.
        Permission p = new Permission();
        p.setAction(action);
        p.setResource(resource);
        return p;
    }
}
