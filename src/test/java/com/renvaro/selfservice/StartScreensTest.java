/*
 * Tests the app's start-up and sign-in paths under Robolectric. They cover unpacking forms on
 * first start and a restart without unpacking. They also cover the rooted-device stop, the
 * inactivity prompt with its biometric results and password fallback, token-service sign-in and
 * the outdated-version refusal. Screens are followed with AppStart's launch, next and describe,
 * and each test starts its own server and stops it in finally. Results between screens are passed
 * by hand with receiveResult, and biometric outcomes are preset on BiometricFragment before each
 * prompt. System.exit is caught through a temporary security manager, so an app exit becomes a
 * status the test can check.
 */
package com.renvaro.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.biometric.BiometricFragment;

import com.renvaro.StandIn;
import com.renvaro.android.extensions.DialogHelper;
import com.renvaro.business.AuthenticatorActivity;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.auth.TokenServiceAuthenticateActivity;
import com.renvaro.standin.StandInServer;
import com.renvaro.utilities.ResourceFileManager;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The app's start, the rooted-device stop and the password prompt after inactivity. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    /**
     * A deployed form name made of an id, a number and the htmlform extension; its working copy,
     * checked below, drops the number.
     */
    private static final String FORM_1 = "3f6c2a1e-8b4d-4c5e-9a7f-1d2e3c4b5a60.1.htmlform";
    private static final String FORM_2 = "9a1b2c3d-4e5f-4a6b-8c7d-0e1f2a3b4c5d.2.htmlform";

    /**
     * With lazy loading, the Application is created only when first needed, here by launch inside
     * the lock below.
     */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void startUnpacksFormsSignsInAndARestartOpensTheHomeScreenWithoutRedeploying() throws Exception {
        Activity splash;
        // The preparation worker first reads the app's preferences, under the framework's
        // ContextImpl lock: holding it while the app and its splash start has the splash listening
        // before the unpacking begins, as on a device where unpacking takes a while.
        synchronized (Class.forName("android.app.ContextImpl")) {
            splash = AppStart.launch();
        }
        // The server starts only after the app is launched; sign-in is the first step that needs
        // it.
        StandInServer server = StandIn.start();
        try {
            TextView status = splash.findViewById(R.id.statusMessage);
            Activity login = AppStart.next(splash, 20000);
            assertEquals(LoginActivity.class, login.getClass());
            // Read after the login screen opened, the status holds the last progress text the
            // splash showed.
            assertEquals("Unpacking resources: 50%", status.getText().toString());
            File[] deployed = ResourceFileManager.getResourceDirectory().listFiles();
            // Sorted, because listFiles gives no order; exactly the two forms are deployed.
            assertEquals(Arrays.asList(FORM_1, FORM_2), Arrays.stream(deployed).map(File::getName).sorted().toList());
            // The working copy of the first form is named by its id alone, without the number.
            assertTrue(new File(ResourceFileManager.getWorkingDirectory(), "3f6c2a1e-8b4d-4c5e-9a7f-1d2e3c4b5a60.htmlform").isFile());

            // The sign-in screen that LoginActivity started, answered as the user answers it.
            ShadowActivity.IntentForResult signIn = signInStartedBy(login);
            // Built from the intent the login screen started, as if the system had started it.
            AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class, signIn.intent).setup().get();
            ((EditText) auth.findViewById(R.id.identity_userName)).setText("alice");
            ((EditText) auth.findViewById(R.id.identity_password)).setText("Passw0rd!");
            auth.handleLogin(null);
            // The screen's texts serve as the failure message, so a stalled sign-in shows what it
            // displays.
            assertTrue(AppStart.describe(auth), StandIn.waitUntil(auth::isFinishing, 30000));
            // Robolectric does not carry results between these activities, so the sign-in screen's
            // result is handed to the login screen here. The login screen then opens the home
            // screen.
            shadowOf(login).receiveResult(signIn.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
            Activity home = AppStart.next(login, 10000);
            assertEquals(LaunchScreenActivity.class, home.getClass());
            assertTrue(AppStart.describe(home).contains("Signed in as alice"));

            // A new start of the same version: the stored account is revived and nothing is unpacked.
            for (File file : deployed) {
                // A marker time; any rewrite of the files during the restart would replace it, and
                // the check after the launch would catch that.
                assertTrue(file.setLastModified(1_000_000L));
            }
            // A new process start as the framework makes it: the manifest's Application, attached to
            // the app's context (its files, preferences and accounts), then created.
            Application restarted = new Application();
            // attach is not public, so it is called by reflection with the running application's
            // base context; the new instance then sees the same files, preferences and accounts.
            ReflectionHelpers.callInstanceMethod(android.app.Application.class, restarted, "attach",
                    ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
            restarted.onCreate();
            Activity splash2 = AppStart.launch();
            // The revived account takes the splash straight to the home screen, and no unpacking
            // progress is shown.
            assertEquals(LaunchScreenActivity.class, AppStart.next(splash2, 20000).getClass());
            assertEquals("", ((TextView) splash2.findViewById(R.id.statusMessage)).getText().toString());
            for (File file : deployed) {
                assertEquals(1_000_000L, file.lastModified());
            }
        } finally {
            server.stop();
        }
    }

    /** The sign-in screen the login screen started for its result, taken off the started list. */
    private static ShadowActivity.IntentForResult signInStartedBy(Activity login) throws InterruptedException {
        assertTrue(StandIn.waitUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null, 15000));
        // Taking it off the for-result list returns it once. The assertSame below also removes it
        // from the plain started list, so later started-screen checks on the login screen do not
        // see it.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(AuthenticatorActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertSame(signIn.intent, shadowOf(login).getNextStartedActivity());
        return signIn;
    }

    /** Thrown by the exit trap in place of ending the JVM. */
    private static final class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }

    /** Runs the action with System.exit trapped; the exit status asked for, or null. */
    private static Integer exitStatusOf(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // Every permission check passes except exit, so the app keeps running normally and the
        // previous manager can be set back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Being a SecurityException, as checkExit may throw, it passes out of System.exit
                // to the action's caller and the JVM keeps running.
                throw new ExitTrapped(status);
            }
        });
        try {
            action.run();
            // Null means the action finished without asking to exit.
            return null;
        } catch (ExitTrapped e) {
            return e.status;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rootedDeviceStopsAtAnErrorNamingTheAppAndEitherAnswerEndsTheProcess() throws Exception {
        // Build tags that include test-keys make the splash show the rooted-device error asserted
        // below.
        ShadowBuild.setTags("release-keys,test-keys");
        Activity splash = AppStart.launch();
        idle();
        // The alert fragment is found by the tag DialogHelper gives it.
        DialogHelper.AlertFragment error = (DialogHelper.AlertFragment) splash.getFragmentManager().findFragmentByTag("DialogHelper.0");
        AlertDialog dialog = (AlertDialog) error.getDialog();
        assertEquals("Self Service cannot run on a rooted device.", shadowOf(dialog).getMessage().toString());

        // The splash never listens for readiness, so the app's start goes no further.
        AtomicBoolean ready = new AtomicBoolean();
        Application.registerApplicationReadyListener(new ApplicationReadyListener() {
            @Override
            public void onApplicationPreparationStateChange(String status) {
            }

            @Override
            public void onApplicationReady() {
                ready.set(true);
            }
        });
        // Waiting for readiness first means the splash had its chance to open a screen before the
        // check that it opened none.
        assertTrue(StandIn.waitUntil(ready::get, 10000));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The positive button and cancelling each exit with status 0. Each runs under its own trap
        // because a trapped exit ends that handler.
        assertEquals(Integer.valueOf(0), exitStatusOf(() -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }));
        assertEquals(Integer.valueOf(0), exitStatusOf(() -> {
            dialog.cancel();
            idle();
        }));
    }

    private static ReauthenticateActivity prompt(Intent intent) {
        ReauthenticateActivity screen = Robolectric.buildActivity(ReauthenticateActivity.class, intent).setup().get();
        // Idles so the preset biometric result is delivered before the caller checks the screen.
        idle();
        return screen;
    }

    @Test
    public void afterInactivityTheHomeScreenAsksAgainAndPassingResetsTheTimer() throws Exception {
        // Nobody signed in: no password to ask for.
        ActivityController<LaunchScreenActivity> home = Robolectric.buildActivity(LaunchScreenActivity.class).setup();
        // Sixteen minutes pass with nobody signed in, and resuming still starts nothing.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        home.pause().resume();
        assertNull(shadowOf(home.get()).getNextStartedActivity());

        StandInServer server = StandIn.start();
        try {
            StandIn.signIn("alice", "Passw0rd!");
            // Signing in leaves the password in the Application.
            assertEquals("Passw0rd!", ((Application) home.get().getApplication()).getPassword());
            // Fourteen minutes do not trigger the prompt and sixteen do, so the limit lies between
            // them as these steps measure it.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(14));
            home.pause().resume();
            assertNull(shadowOf(home.get()).getNextStartedActivity());

            ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
            home.pause().resume();
            Intent ask = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(ReauthenticateActivity.class.getName(), ask.getComponent().getClassName());
            // The next prompt succeeds, so the prompt screen finishes without starting anything.
            BiometricFragment.setNextResultSuccess();
            ReauthenticateActivity screen = prompt(ask);
            assertTrue(screen.isFinishing());
            assertNull(shadowOf(screen).getNextStartedActivity());

            // The timer starts over, and runs again.
            home.pause().resume();
            // Right after a passed prompt, resuming asks nothing, so passing reset the timer.
            assertNull(shadowOf(home.get()).getNextStartedActivity());
            ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
            home.pause().resume();
            assertEquals(ReauthenticateActivity.class.getName(),
                    shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancellingSignInEndsTheLoginScreen() throws Exception {
        // An environment without a token service, not the one an earlier test left configured.
        StandInServer server = StandIn.start();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ShadowActivity.IntentForResult signIn = signInStartedBy(login);
            // A cancelled sign-in with no data ends the login screen without opening another.
            shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
            assertTrue(login.isFinishing());
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    private static void assertClosesApp(ReauthenticateActivity screen) {
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Action MAIN with category HOME opens the device's home screen, which is how the app is
        // closed here.
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void promptErrorsCloseTheAppFallBackToSignInOrExplain() {
        // Each error is preset with its code and message; code 10 closes the app at once.
        BiometricFragment.setNextResultError(10, "Cancelled by user.");
        assertClosesApp(prompt(null));

        // Authentication not possible on this device (here nothing enrolled): the sign-in screen instead.
        BiometricFragment.setNextResultError(11, "Not possible");
        ReauthenticateActivity screen = prompt(null);
        assertTrue(screen.isFinishing());
        // Code 11 finishes the prompt and sends the user to the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        BiometricFragment.setNextResultError(7, "Too many attempts. Try again later.");
        screen = prompt(null);
        // Code 7 keeps the prompt open behind a dialog with the error's own text, and pressing OK
        // then closes the app.
        assertFalse(screen.isFinishing());
        AlertDialog dialog = (AlertDialog) ((DialogHelper.AlertFragment) screen.getFragmentManager()
                .findFragmentByTag("DialogHelper.0")).getDialog();
        assertEquals("Too many attempts. Try again later.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertClosesApp(screen);

        // Code 5 also shows a dialog; cancelling it, not pressing OK, closes the app too.
        BiometricFragment.setNextResultError(5, "Cancelled.");
        screen = prompt(null);
        ((DialogHelper.AlertFragment) screen.getFragmentManager().findFragmentByTag("DialogHelper.0")).getDialog().cancel();
        idle();
        assertClosesApp(screen);
    }

    @Test
    public void onAnEnvironmentWithATokenServiceTheLoginScreenSignsInThroughIt() throws Exception {
        // The Cloud environment has a token service, so the login screen signs in through it.
        StandInServer server = StandIn.start("Cloud");
        try {
            // The session-expiry notice a refused token refresh leaves, tapped.
            NewAuthenticator.getInstance().restoreSessionExpiryNotification();
            // Sending the notification's content intent starts the login screen on the
            // application, taken below as if the notification had been tapped.
            StandIn.notification(NewAuthenticator.NOTIFICATION_ID_SESSION_EXPIRY).contentIntent.send();
            Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), tapped.getComponent().getClassName());
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, tapped).setup();
            Activity tokenService = AppStart.next(login.get(), 15000);
            assertEquals(TokenServiceAuthenticateActivity.class, tokenService.getClass());
            // The stand-in browser step sends the token service's answer back to the app.
            Activity answered = AppStart.next(tokenService, 15000);
            assertTrue(StandIn.waitUntil(answered::isFinishing, 15000));
            // Resuming the login screen lets it continue with the answer and open the home screen,
            // signed in as the token service's user.
            login.pause().resume();
            assertTrue(AppStart.describe(AppStart.next(login.get(), 5000)).contains("Signed in as olivia"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedTokenServiceSignInClosesTheLoginScreen() throws Exception {
        StandInServer server = StandIn.start("Cloud");
        try {
            // The token service refuses a user it does not know.
            ReflectionHelpers.setField(server.getData(), "oidcUser", "nobody");
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
            // The first next is the token-service screen, the second the step that carries its
            // answer.
            Activity answered = AppStart.next(AppStart.next(login.get(), 15000), 15000);
            assertTrue(StandIn.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
            // Confirming the error alert ends the answering step.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(StandIn.waitUntil(answered::isFinishing, 5000));
            login.pause().resume();
            // On resume after the failure, the login screen ends and opens nothing.
            assertTrue(login.get().isFinishing());
            assertNull(shadowOf(login.get()).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    /** Signs alice in, opens the home screen and lets the inactivity timeout pass; the prompt it asks for. */
    private static Intent inactivityPrompt(ActivityController<LaunchScreenActivity> home) throws InterruptedException {
        StandIn.signIn("alice", "Passw0rd!");
        // Signed in before setup, so the home screen is created signed in.
        home.setup();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        home.pause().resume();
        // The intent the timed-out resume started, which is the prompt's.
        return shadowOf(home.get()).getNextStartedActivity();
    }

    @Test
    public void aCancelledPromptIsAskedAgainAtTheNextResume() throws Exception {
        StandInServer server = StandIn.start();
        try {
            ActivityController<LaunchScreenActivity> home = Robolectric.buildActivity(LaunchScreenActivity.class);
            BiometricFragment.setNextResultError(10, "Cancelled by user.");
            // A cancelled prompt closes the app without resetting the timer, so the next resume
            // asks again.
            assertClosesApp(prompt(inactivityPrompt(home)));
            home.pause().resume();
            assertEquals(ReauthenticateActivity.class.getName(),
                    shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutADevicePromptTheFallbackAsksForThePassword() throws Exception {
        StandInServer server = StandIn.start();
        try {
            ActivityController<LaunchScreenActivity> home = Robolectric.buildActivity(LaunchScreenActivity.class);
            BiometricFragment.setNextResultError(11, "No fingerprints enrolled.");
            ReauthenticateActivity prompt = prompt(inactivityPrompt(home));
            // Code 11 makes the prompt start the login screen, built here from that intent.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(prompt).getNextStartedActivity()).setup().get();
            ShadowActivity.IntentForResult signIn = signInStartedBy(login);
            AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class, signIn.intent).setup().get();
            // The sign-in screen comes filled with the user already signed in.
            assertEquals("alice", ((EditText) auth.findViewById(R.id.identity_userName)).getText().toString());

            StandIn.signIn(auth, "alice", "wrong");
            // A wrong password keeps the sign-in screen open and sends nothing back to the login
            // screen.
            assertFalse(auth.isFinishing());
            assertNull(shadowOf(login).getNextStartedActivity());
            StandIn.signIn(auth, "alice", "Passw0rd!");
            assertTrue(StandIn.waitUntil(auth::isFinishing, 15000));
            shadowOf(login).receiveResult(signIn.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
            // Back to the screen the user was on, with no second launch screen over it.
            assertTrue(login.isFinishing());
            // The login screen finishes without starting a second home screen.
            assertNull(shadowOf(login).getNextStartedActivity());
            home.pause().resume();
            // Passing the fallback reset the timer, so resuming the home screen asks nothing.
            assertNull(shadowOf(home.get()).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anOutdatedAppShowsTheServersMessageAndUpdateLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the installed version code to one the server refuses, as the message asserted below
        // shows.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(5_000_000);
        StandInServer server = StandIn.start();
        try {
            AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
            ((EditText) auth.findViewById(R.id.identity_userName)).setText("alice");
            ((EditText) auth.findViewById(R.id.identity_password)).setText("Passw0rd!");
            auth.handleLogin(null);
            // The refusal opens a further screen rather than a dialog on the sign-in screen.
            Activity refused = AppStart.next(auth, 15000);
            TextView message = (TextView) ((ViewGroup) refused.findViewById(android.R.id.content)).getChildAt(0);
            // Its first content child shows the server's message, and the first link in it is the
            // update address.
            assertTrue(message.getText().toString().startsWith("This version of Self Service is no longer supported."));
            assertEquals("https://updates.renvaro.example/selfservice/latest.apk", message.getUrls()[0].getURL());
        } finally {
            server.stop();
        }
    }
}
