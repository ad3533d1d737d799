/*
 * Tests the change-password dialog's validation, success and server-refusal paths with
 * Robolectric. setUp starts the server, signs in, builds the home screen and opens the dialog on
 * it. Each test then fills the dialog's three fields through submit and reads the reply through
 * outcome. tearDown stops the server, so every test begins with the server's starting password.
 */
package com.renvaro.selfservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renvaro.StandIn;
import com.renvaro.business.auth.AuthenticationConfiguration;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.auth.NewUserCredentials;
import com.renvaro.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The change-password dialog opened from the signed-in home screen, against the stand-in server
 * (alice, Passw0rd!).
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordDialogTest {
    /**
     * The server whose data the tests read to check the stored password and token.
     */
    private StandInServer server;
    private LaunchScreenActivity screen;
    /**
     * The input dialog, kept so outcome can tell a later alert apart from it.
     */
    private AlertDialog input;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // Sign-in runs on another screen; setup waits up to 15 s for it to finish so the home
        // screen opens signed in.
        assertTrue(StandIn.waitUntil(StandIn.signIn("alice", "Passw0rd!")::isFinishing, 15000));
        screen = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
        new ChangePasswordDialog(screen);
        // Constructing the dialog shows it, so at this point it is the latest alert.
        input = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private EditText field(int index) {
        // The dialog's view is a group whose children 0, 1 and 2 are the current, new and
        // confirmation fields.
        return (EditText) ((ViewGroup) shadowOf(input).getView()).getChildAt(index);
    }

    /** Fills current, new and confirmation and presses OK. */
    private void submit(String current, String newPassword, String confirm) {
        field(0).setText(current);
        field(1).setText(newPassword);
        field(2).setText(confirm);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so field errors or the request have started before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the alert that reports the outcome, once it shows. */
    private String outcome() throws InterruptedException {
        AlertDialog[] shown = new AlertDialog[1];
        // The one-element array lets the lambda hand out the dialog it found; a progress dialog
        // shown while the request runs is passed over.
        assertTrue(StandIn.waitUntil(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != input
                && !(shown[0] instanceof ProgressDialog) && shown[0].isShowing(), 15000));
        return shadowOf(shown[0]).getMessage().toString();
    }

    @Test
    public void invalidInputShowsTheFieldErrorAndKeepsTheDialogOpen() {
        // A wrong current password is flagged on the first field and the dialog stays up.
        submit("wrong", "Fresh7pass", "Fresh7pass");
        assertEquals(screen.getString(R.string.error_incorrect_password), field(0).getError().toString());

        submit("Passw0rd!", "", "");
        assertEquals(screen.getString(R.string.error_field_required), field(1).getError().toString());
        assertEquals(screen.getString(R.string.error_field_required), field(2).getError().toString());

        submit("Passw0rd!", "Fresh7pass", "Fresh8pass");
        assertEquals(screen.getString(R.string.error_passwords_do_not_match), field(2).getError().toString());

        assertTrue(input.isShowing());
        assertSame(input, ShadowAlertDialog.getLatestAlertDialog());
        // None of the three rejected inputs changed the server's password.
        assertEquals("Passw0rd!", server.getData().getPassword("alice"));
    }

    @Test
    public void goodInputChangesThePasswordOnTheServerAndInTheStoredCredentials() throws Exception {
        submit("Passw0rd!", "Fresh7pass", "Fresh7pass");
        assertEquals(screen.getString(R.string.change_password_password_changed), outcome());
        // Success closes the input dialog.
        assertFalse(input.isShowing());

        assertEquals("Fresh7pass", server.getData().getPassword("alice"));
        NewUserCredentials creds = NewAuthenticator.getInstance().getCurrentCredentials();
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The account's stored password follows the change, and the stored token is still live on
        // the server.
        assertEquals("Fresh7pass", accounts.getPassword(creds.getAccount()));
        AuthenticationConfiguration config = NewAuthenticator.getInstance().getAuthenticationConfig();
        assertTrue(server.getData().isTokenLive(accounts.peekAuthToken(creds.getAccount(), config.getAuthTokenType())));
    }

    /** Fault 54021 (new password under 6 characters) carries the text meant for the user. */
    @Test
    public void aServerRefusalShowsTheServersText() throws Exception {
        submit("Passw0rd!", "abc", "abc");
        assertEquals("The new password does not meet the password rules", outcome());
        // A refusal leaves the dialog open for another try and the app's remembered password
        // unchanged.
        assertTrue(input.isShowing());
        assertEquals("Passw0rd!", server.getData().getPassword("alice"));
        assertEquals("Passw0rd!", ((Application) screen.getApplication()).getPassword());
    }
}
