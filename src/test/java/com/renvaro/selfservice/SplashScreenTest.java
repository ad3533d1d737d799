package com.renvaro.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void launcherShowsSplashThenLoginWhenNobodyIsSignedIn() throws Exception {
        Activity splash = AppStart.launch();

        assertEquals(SplashScreenActivity.class, splash.getClass());
        TextView status = splash.findViewById(R.id.statusMessage);
        assertNotNull(status);

        Activity next = AppStart.next(splash, 10000);
        assertEquals(LoginActivity.class, next.getClass());
    }
}
