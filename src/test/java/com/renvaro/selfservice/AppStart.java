/*
 * Drives the app's activities one after another and prints them. Its helpers are reused by other
 * tests to launch the launcher activity, follow the next started screen and read a screen's
 * visible texts. next polls the main looper so that work posted by the app runs. It also takes the
 * started intent off the shadow activity, so each started screen is returned only once.
 */
package com.renvaro.selfservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.renvaro.business.config.DiscoveryServiceConfiguration;
import com.renvaro.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start as a user starts it, hosted by Robolectric: the stand-in server, the manifest's
 * Application, then the launcher activity and each screen it opens, printed with its visible
 * texts. Run by the README's start command (mvn test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        // Port 0 is passed to start, and pointAt reads back from the server the port it actually
        // listens on.
        StandInServer server = StandInServer.start(0);
        try {
            pointAt(server);
            Activity screen = launch();
            while (screen != null) {
                System.out.println(describe(screen));
                // The loop ends when a screen starts no other within ten seconds.
                screen = next(screen, 10000);
            }
        } finally {
            // Stops the server even if a screen throws.
            server.stop();
        }
    }

    /** Points the app's discovery setting at the stand-in server. */
    static void pointAt(StandInServer server) throws Exception {
        DiscoveryServiceConfiguration.setDiscoveryServiceURLDirectly("Local",
                "https://127.0.0.1:" + server.getPort() + "/Local/Discovery.svc");
    }

    /** Starts the manifest's launcher activity. */
    static Activity launch() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = activityClass(intent);
        // setup drives the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Waits up to timeoutMillis for the screen to open another one, and starts that. */
    static Activity next(Activity screen, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Running posted main-thread work lets a pending startActivity reach the shadow's
            // started list.
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the intent consumes it, so a later call does not return the same screen
            // twice.
            Intent intent = shadowOf(screen).getNextStartedActivity();
            if (intent != null) {
                return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            }
            // Pauses between polls so background threads can progress; with a 10000 ms timeout
            // that is at most about 500 polls.
            Thread.sleep(20);
        }
        return null;
    }

    /** The screen's class and the texts it shows. */
    static String describe(Activity screen) {
        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        return "Screen " + screen.getClass().getSimpleName() + ": " + texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            // A hidden view's whole subtree is skipped, so texts inside invisible containers are
            // not listed.
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The started intent must name its component class; a class not on the classpath
            // becomes an IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
