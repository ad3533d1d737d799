package com.renvaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.renvaro.business.AuthenticatorActivity;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.config.DiscoveryServiceConfiguration;
import com.renvaro.selfservice.R;
import com.renvaro.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test fixture: the stand-in server on a free loopback port with the app's discovery setting
 * pointing at it, and sign-in as a user signs in (the account manager's sign-in screen).
 */
public final class StandIn {
    private StandIn() {
    }

    public static StandInServer start() throws Exception {
        return start("Local");
    }

    /** The server, with discovery on the named environment: "Cloud" has a token service, "Local" none. */
    public static StandInServer start(String environment) throws Exception {
        // Port 0 lets the server pick its port, so the URL below is built from getPort afterwards.
        StandInServer server = StandInServer.start(0);
        DiscoveryServiceConfiguration.setDiscoveryServiceURLDirectly(environment,
                "https://127.0.0.1:" + server.getPort() + "/" + environment + "/Discovery.svc");
        return server;
    }

    /** Types the user and password into the sign-in screen, presses Sign in and waits. */
    public static AuthenticatorActivity signIn(String user, String password) throws InterruptedException {
        return signIn(Robolectric.buildActivity(AuthenticatorActivity.class).setup().get(), user, password);
    }

    public static AuthenticatorActivity signIn(AuthenticatorActivity screen, String user, String password) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.identity_userName)).setText(user);
        ((EditText) screen.findViewById(R.id.identity_password)).setText(password);
        screen.handleLogin(null);
        // && binds tighter than ||, so the wait ends once the screen finishes, or once no attempt
        // is in progress and the error view is shown. The result is ignored: after 15 seconds the
        // screen is returned anyway, and callers wait on their own condition.
        waitUntil(() -> screen.isFinishing() || !NewAuthenticator.getInstance().isAuthenticationInProgress()
                && screen.findViewById(R.id.identity_error).isShown(), 15000);
        return screen;
    }

    /** Idles the main looper until the condition holds or the time is up; true if it holds. */
    public static boolean waitUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Idles before each check so callbacks already posted to the main thread run first.
            // The 20 ms sleep gives background threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The notification the app shows under the id, or null. */
    public static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }
}
