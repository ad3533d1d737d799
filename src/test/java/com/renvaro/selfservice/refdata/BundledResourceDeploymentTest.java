/*
 * Checks that deploying the app's bundled forms for a new app version leaves unchanged form files
 * alone, rewrites changed ones, copies them to the working directory, and deletes other versions
 * of a form and forms no longer bundled. The test first waits for the app's own start-up
 * deployment. It then alters the resource directory and the stored deployed version, so that a
 * fresh BundledResourceDeployment run treats the start as an upgrade and reports its progress to a
 * listener.
 */
package com.renvaro.selfservice.refdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaro.StandIn;
import com.renvaro.selfservice.Application;
import com.renvaro.selfservice.ApplicationReadyEventSupport;
import com.renvaro.selfservice.ApplicationReadyListener;
import com.renvaro.utilities.ResourceFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Deployment of the forms bundled in the app's assets (Resource/) when a new version starts. */
@RunWith(RobolectricTestRunner.class)
public class BundledResourceDeploymentTest {
    /**
     * Resource files are named by form id, a version number and .htmlform; after deployment these
     * two are the only files left.
     */
    private static final String FORM_1 = "3f6c2a1e-8b4d-4c5e-9a7f-1d2e3c4b5a60.1.htmlform";
    private static final String FORM_2 = "9a1b2c3d-4e5f-4a6b-8c7d-0e1f2a3b4c5d.2.htmlform";

    /**
     * Overwrites the file with the text as UTF-8, which changes its length from the bundled one.
     */
    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void anUpgradeRedeploysOnlyChangedFormsAndRemovesThoseNoLongerBundled() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app's own start deploys the bundle first.
        AtomicBoolean ready = new AtomicBoolean();
        // Deployment runs during the app's own start, so the test waits for ready before changing
        // any files.
        Application.registerApplicationReadyListener(new ApplicationReadyListener() {
            @Override
            public void onApplicationPreparationStateChange(String status) {
            }

            @Override
            public void onApplicationReady() {
                ready.set(true);
            }
        });
        assertTrue(StandIn.waitUntil(ready::get, 10000));
        File resources = ResourceFileManager.getResourceDirectory();
        File unchanged = new File(resources, FORM_1);
        File changed = new File(resources, FORM_2);
        // Records the bundled length before overwriting, so the later checks can tell that the
        // file was restored from the bundle.
        long bundledSize = changed.length();
        // An old timestamp on the unchanged form shows that it was not rewritten, since rewriting
        // would change it.
        assertTrue(unchanged.setLastModified(1_000_000L));
        write(changed, "an older edition of the form");
        // Another version of FORM_2's id and a form id absent from the bundle must both be
        // deleted.
        File olderVersion = new File(resources, "9a1b2c3d-4e5f-4a6b-8c7d-0e1f2a3b4c5d.1.htmlform");
        write(olderVersion, "version 1");
        File dropped = new File(resources, "0c0c0c0c-0000-4000-8000-000000000000.3.htmlform");
        write(dropped, "no longer bundled");

        // The previous version of the app deployed these.
        SharedPreferences prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // With this stored value the run deploys, and afterwards the value is 6001218.
        prefs.edit().putString("DeployedFormsVersion", "6001217").commit();
        List<String> states = new ArrayList<>();
        // A separate event support collects only this run's progress messages.
        ApplicationReadyEventSupport support = new ApplicationReadyEventSupport();
        support.register(new ApplicationReadyListener() {
            @Override
            public void onApplicationPreparationStateChange(String status) {
                states.add(status);
            }

            @Override
            public void onApplicationReady() {
            }
        });
        new BundledResourceDeployment(app, support).deployBundledAssetsIfRequired();

        // This run reports only the start message and a 0% progress step.
        assertEquals(List.of("Unpacking resources…", "Unpacking resources: 0%"), states);
        assertEquals(1_000_000L, unchanged.lastModified());
        assertEquals(bundledSize, changed.length());
        assertEquals("6001218", prefs.getString("DeployedFormsVersion", null));
        // The working copy is named by the form id without the version number and matches the
        // bundled length.
        assertEquals(bundledSize, new File(ResourceFileManager.getWorkingDirectory(),
                "9a1b2c3d-4e5f-4a6b-8c7d-0e1f2a3b4c5d.htmlform").length());
        // The older version of a bundled form and a form no longer bundled are gone.
        assertEquals(List.of(FORM_1, FORM_2), Arrays.stream(resources.list()).sorted().toList());
    }
}
