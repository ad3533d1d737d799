/*
 * Checks the form catalogue that FormManager builds from the deployed form pages. It covers
 * listing forms with per-form access, lookup by id and by name, permission exemptions, skipping
 * pages that cannot be read, and the cache kept in shared preferences. Every test first waits for
 * the app's start thread, so the bundled forms are deployed and the manager is initialised. Tests
 * that add pages to the resource directory then call invalidateFormsCache, because earlier results
 * stay cached until then. describe turns a list into one sorted string for exact comparison, and
 * count lets a poll watch access change after a sign-in.
 */
package com.renvaro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.renvaro.StandIn;
import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.forms.BasicFormDefinition;
import com.renvaro.business.forms.exceptions.UnknownFormException;
import com.renvaro.common.FileUtility;
import com.renvaro.selfservice.HtmlFormManagementConfig;
import com.renvaro.standin.StandInServer;
import com.renvaro.utilities.ResourceFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The form catalogue as the app's screens use it, over the two forms the app deploys at start. */
@RunWith(RobolectricTestRunner.class)
public class FormManagerTest {
    /**
     * The ids the two deployed forms carry; assertions match them inside describe's text and pass
     * them to getFormDefinition.
     */
    static final UUID CHASE = UUID.fromString("3f6c2a1e-8b4d-4c5e-9a7f-1d2e3c4b5a60");
    static final UUID REPAIR = UUID.fromString("9a1b2c3d-4e5f-4a6b-8c7d-0e1f2a3b4c5d");

    /** Waits for the app's start (deploying the bundled forms, initialising the FormManager). */
    public static void awaitAppReady() throws InterruptedException {
        // Joins every live thread named ApplicationPreparation, for at most 20 seconds each. If
        // the thread has already ended or was never found, the loop returns at once, and a timeout
        // also returns without failing, so later assertions report a slow start.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("ApplicationPreparation".equals(t.getName())) {
                t.join(20000);
            }
        }
    }

    private static String describe(List<FormDetails> forms) {
        // Keyed by name, so the result does not depend on delivery order: Repair then Chase still
        // yields the Chase part first. Two forms with the same name would keep only the last one
        // seen.
        TreeMap<String, String> sorted = new TreeMap<>();
        for (FormDetails f : forms) {
            sorted.put(f.getName(), f.getId() + " " + f.getName() + " v" + f.getNumericVersion() + " " + f.getCategory()
                    + " unscheduled=" + f.getAllowUnscheduled() + " access=" + f.getCanAccess());
        }
        // Joins the per-form parts with "; ", giving e.g. "<id> Chase v1 Repairs unscheduled=true
        // access=false; <id> Repair v2 ...".
        return String.join("; ", sorted.values());
    }

    /** How many forms getAllFormDetails(callback) returns as accessible; -1 on failure. */
    static int count(FormManager forms) {
        try {
            // The callback is ignored; only the size of the returned accessible list counts. Any
            // exception becomes -1, so a waitUntil poll keeps trying instead of aborting.
            return forms.getAllFormDetails(f -> { }).size();
        } catch (Exception e) {
            return -1;
        }
    }

    /** A form page: the Form element's lines (its closing tag indented, as HTML usually is), then its script. */
    private static void writeForm(String fileName, String formLines) throws Exception {
        // Callers name the file "<id>.<version>.htmlform". The page always closes the Form element
        // on its own indented line, so formLines supplies only the opening tag and any children.
        FileUtility.writeAllText(new File(ResourceFileManager.getResourceDirectory(), fileName),
                "<html>\n<head>\n" + formLines + "\n  </Form>\n<script>\n</script>\n</head>\n<body></body>\n</html>\n");
    }

    @Test
    public void listsDeployedFormsAndReturnsOnlyThoseTheUserMayAccess() throws Exception {
        awaitAppReady();
        StandInServer server = StandIn.start();
        try {
            FormManager forms = FormManager.getInstance();
            List<FormDetails> seen = new ArrayList<>();
            // The callback receives every deployed form, while the returned list holds only the
            // accessible ones. With nobody signed in, the callback still sees both forms with
            // access=false and the return is empty.
            assertTrue("nobody signed in: nothing accessible", forms.getAllFormDetails(seen::add).isEmpty());
            assertEquals(CHASE + " Chase v1 Repairs unscheduled=true access=false; "
                    + REPAIR + " Repair v2 Repairs unscheduled=false access=false", describe(seen));

            StandIn.signIn("alice", "Passw0rd!");
            seen.clear();
            // Access is granted only after the sign-in completes, so the count is polled for up to
            // 5 seconds rather than read once.
            assertTrue(StandIn.waitUntil(() -> count(forms) == 2, 5000));
            assertEquals(2, forms.getAllFormDetails(seen::add).size());
            // Once signed in, the overload without a callback returns the same details the
            // callback saw.
            assertEquals(describe(seen), describe(forms.getAllFormDetails()));
            // Lower-case "chase" finds nothing, so name lookup is case-sensitive and misses return
            // null rather than throwing.
            assertNull("names are matched exactly", forms.getFormDetails("chase"));
            // The placeholder name of unknown forms is refused even to a user with every form.
            assertFalse(forms.hasPermission(ApplicationBase.getGlobalContext().getString(R.string.business_unknown_form_type)));
        } finally {
            // Stopped in finally, so the server is shut down even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void getsFormDefinitionsByIdAndByName() throws Exception {
        awaitAppReady();
        FormManager forms = FormManager.getInstance();
        // The cast fails the test with ClassCastException if the definition is not a
        // BasicFormDefinition.
        BasicFormDefinition repair = (BasicFormDefinition) forms.getFormDefinition(REPAIR);
        assertEquals("Repair", repair.getName());
        assertEquals(2, repair.getVersion());
        assertFalse(repair.getAllowUnscheduled());
        BasicFormDefinition chase = (BasicFormDefinition) forms.getFormDefinition("Chase");
        assertEquals(CHASE, chase.getId());
        assertEquals("Repairs", chase.getCategory());
        assertTrue(chase.getShowCreationDate() && chase.getAllowUnscheduled());
        // Unlike getFormDetails, which returns null, getFormDefinition throws UnknownFormException
        // for an unknown name or id.
        try {
            forms.getFormDefinition("Survey");
            fail("unknown name");
        } catch (UnknownFormException expected) {
        }
        try {
            forms.getFormDefinition(UUID.randomUUID());
            fail("unknown id");
        } catch (UnknownFormException expected) {
        }
    }

    @Test
    public void exemptFormIsAllowedWithoutAUser() throws Exception {
        awaitAppReady();
        FormManager forms = FormManager.getInstance();
        // No user is signed in here, so before the exemption the form is refused.
        assertFalse(forms.hasPermission("Chase"));
        forms.addPermissionsExemptForm("Chase");
        assertTrue(forms.hasPermission("Chase"));
        // The overload taking a definition applies the same rule; Repair is not exempt, so it
        // stays refused.
        assertFalse(forms.hasPermission(forms.getFormDefinition(REPAIR)));
        // Without invalidation the cached listing would still carry the access worked out before
        // the exemption. After it, both forms reach the callback but only Chase is returned.
        forms.invalidateFormsCache();
        List<FormDetails> seen = new ArrayList<>();
        List<FormDetails> accessible = forms.getAllFormDetails(seen::add);
        assertEquals(2, seen.size());
        assertEquals(1, accessible.size());
        assertEquals("Chase", accessible.get(0).getName());
    }

    @Test
    public void aFormWithABadIdOrVersionIsSkippedAndTheOthersListed() throws Exception {
        awaitAppReady();
        FormManager forms = FormManager.getInstance();
        // A version of "one" is not numeric and an id of "nine" is not a UUID; both pages are
        // skipped, so the count stays at the two deployed forms.
        writeForm(UUID.randomUUID() + ".1.htmlform", "<Form id=\"" + UUID.randomUUID() + "\" name=\"Survey\" version=\"one\">");
        writeForm(UUID.randomUUID() + ".1.htmlform", "<Form id=\"nine\" name=\"Audit\" version=\"1\">");
        forms.invalidateFormsCache();
        assertEquals(2, forms.getAllFormDetails().size());
    }

    @Test
    public void cacheSurvivesRestartAndIsRebuiltAfterInvalidationOrReferenceUpdate() throws Exception {
        awaitAppReady();
        // The start-up build persists the details under CachedFormDetails in the appcache
        // preferences. The "" default makes a missing key fail the contains check, and the message
        // prints what was stored.
        String cached = ApplicationBase.getGlobalContext().getSharedPreferences("appcache", Context.MODE_PRIVATE)
                .getString("CachedFormDetails", "");
        assertTrue(cached, cached.contains(CHASE.toString()) && cached.contains(REPAIR.toString()));

        // Restart after an upgrade brought a new version of the Repair form.
        new File(ResourceFileManager.getResourceDirectory(), REPAIR + ".2.htmlform").delete();
        // Replaces version 2 with a version 3 page that has a new category and no unscheduled
        // attribute, which is why describe later shows unscheduled=null.
        writeForm(REPAIR + ".3.htmlform", "<Form id=\"" + REPAIR + "\" name=\"Repair\" version=\"3\" category=\"Jobs\">");
        // A new instance and initialise act as a restart. The listing then reflects the v3 page
        // and the Jobs category, not the entry persisted before.
        FormManager.createInstance(new HtmlFormManagementConfig());
        FormManager forms = FormManager.getInstance();
        forms.initialise();
        assertEquals(CHASE + " Chase v1 Repairs unscheduled=true access=false; "
                + REPAIR + " Repair v3 Jobs unscheduled=null access=false", describe(forms.getAllFormDetails()));

        // Until invalidated, later calls return the cache; a form that cannot be read is skipped.
        UUID survey = UUID.randomUUID();
        writeForm(survey + ".1.htmlform", "<Form id=\"" + survey + "\" name=\"Survey\" version=\"1\">");
        // The Usage element is never closed, so this page cannot be read and is skipped once the
        // cache is rebuilt.
        writeForm(UUID.randomUUID() + ".1.htmlform", "<Form id=\"" + UUID.randomUUID() + "\" name=\"Broken\" version=\"1\">\n<Usage>");
        // Still 2, because the cached list is returned and the two new pages are not yet read.
        assertEquals(2, forms.getAllFormDetails().size());
        forms.invalidateFormsCache();
        // Invalidation also removes the persisted key; the null default shows it is absent.
        assertNull(ApplicationBase.getGlobalContext().getSharedPreferences("appcache", Context.MODE_PRIVATE)
                .getString("CachedFormDetails", null));
        // This lookup runs on a fresh build that now sees Survey. The total becomes 3: Chase,
        // Repair and Survey, with Broken skipped.
        assertEquals("Survey", forms.getFormDetails("Survey").getName());
        assertEquals(3, forms.getAllFormDetails().size());

        // A reference update that removed the Survey form rebuilds the cache on its own thread.
        new File(ResourceFileManager.getResourceDirectory(), survey + ".1.htmlform").delete();
        // The rebuild after a reference update runs on its own thread, so the result is polled for
        // up to 5 seconds. An exception thrown while the rebuild is under way counts as not ready
        // yet.
        forms.onReferenceUpdateCompleted(null);
        assertTrue(StandIn.waitUntil(() -> {
            try {
                return forms.getFormDetails("Survey") == null && forms.getAllFormDetails().size() == 2;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }
}
