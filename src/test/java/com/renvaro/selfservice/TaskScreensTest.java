/*
 * Drives the task form screen and the repair detail screen under Robolectric against a
 * StandInServer that is started and signed into before each test and stopped after it. The task
 * screen is opened with a form id and initial data. The tests then call the TaskHost that the
 * screen exposes on its WebView, as the page's script would, and read each answer from the last
 * JavaScript the WebView evaluated. The repair detail tests check which step buttons show, and
 * that Chase hands the repair to the task screen, which then sends and completes with the repair's
 * items.
 */
package com.renvaro.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.net.Uri;

import com.renvaro.StandIn;
import com.renvaro.business.FormManagerTest;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.forms.TaskWithData;
import com.renvaro.business.forms.dataitems.StringDataItem;
import com.renvaro.business.tasks.Task;
import com.renvaro.business.tasks.TaskManager;
import com.renvaro.business.tasks.TaskStatus;
import com.renvaro.standin.StandInServer;
import com.renvaro.utilities.ResourceFileManager;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The repair detail screen, and the task form screen as the Chase form's page drives it through "taskHost". */
@RunWith(RobolectricTestRunner.class)
public class TaskScreensTest {
    /**
     * Form id that the task screen tests open and that the repair detail screen's Chase button is
     * expected to pass on.
     */
    static final UUID CHASE = UUID.fromString("3f6c2a1e-8b4d-4c5e-9a7f-1d2e3c4b5a60");
    private StandInServer server;
    private TaskActivity screen;
    private TaskHost host;

    @Before
    public void signIn() throws Exception {
        // The app must be ready before the server starts; the assertion below fails the test if
        // credentials with an available encryption key have not appeared within 15 seconds.
        FormManagerTest.awaitAppReady();
        server = StandIn.start();
        StandIn.signIn("alice", "Passw0rd!");
        assertTrue("signed in with the data key", StandIn.waitUntil(() -> NewAuthenticator.getInstance().getCurrentCredentials() != null
                && NewAuthenticator.getInstance().getCurrentCredentials().isEncryptionKeyAvailable(), 15000));
    }

    /**
     * Builds initial data with one string item, RepairId = R-1001, and starts TaskActivity with it
     * as JSON under InitialData and the Chase id under FormId. It keeps the activity and its
     * script interface for the test.
     */
    private void openChaseForm() throws Exception {
        TaskWithData initial = new TaskWithData();
        StringDataItem repairId = new StringDataItem("RepairId");
        repairId.setValue("R-1001");
        initial.addDataItem(repairId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class)
                .putExtra("FormId", CHASE).putExtra("InitialData", initial.saveToJsonString());
        screen = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        // Calling this host directly does what the page's script would do through the interface
        // registered under ScriptInterfaceName.
        host = (TaskHost) web().getJavascriptInterface(TaskActivity.ScriptInterfaceName);
    }

    @After
    public void stop() {
        server.stop();
    }

    private ShadowWebView web() {
        return shadowOf(screen._webView);
    }

    /**
     * Polls for up to 15 seconds after removing spaces and turning \/ into /, so expected text is
     * written without spaces; for example, a value of 2024/03/16 14:00:00 is matched as
     * 2024/03/1614:00:00.
     */
    private boolean scriptGot(String text) throws InterruptedException {
        return StandIn.waitUntil(() -> web().getLastEvaluatedJavascript() != null
                && web().getLastEvaluatedJavascript().replace(" ", "").replace("\\/", "/").contains(text), 15000);
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work posted by the click runs before the test reads its
        // result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheFormAndCompleteSavesTheDataAndCloses() throws Exception {
        openChaseForm();
        // Reloads the task from its file, so the checks see what was saved when the screen opened
        // rather than the in-memory copy.
        Task task = Task.load(screen._task.getFile());
        assertEquals("alice", task.getUserName());
        assertEquals("R-1001", ((StringDataItem) task.getTaskWithData().findItem("RepairId")).getValue());
        assertNotNull(screen._task.getWorkingTask());
        // The page loaded is the form file in the working directory, named by the form id plus
        // .htmlform.
        assertEquals(Uri.fromFile(new File(ResourceFileManager.getWorkingDirectory(), CHASE + ".htmlform")).toString(),
                web().getLastLoadedUrl());

        // An item of type colour is rejected: the screen stays open and shows a dialog whose
        // message names the type.
        host.complete("{\"data\":{\"dataItems\":[{\"type\":\"colour\",\"name\":\"Note\",\"value\":\"red\"}]}}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("colour"));

        // A valid string item completes the task. The screen finishes, the saved task is Completed
        // and holds the Note, and the server gets a task message containing it within 10 seconds.
        host.complete("{\"data\":{\"dataItems\":[{\"type\":\"string\",\"name\":\"Note\",\"value\":\"Still dripping\"}]}}");
        assertTrue(screen.isFinishing());
        Task done = Task.load(task.getFile());
        assertEquals(TaskStatus.Completed, done.getStatus());
        assertEquals("Still dripping", ((StringDataItem) done.getTaskWithData().findItem("Note")).getValue());
        assertTrue(StandIn.waitUntil(() -> !server.getData().getTaskMessages().isEmpty(), 10000));
        assertTrue(server.getData().getTaskMessages().get(0).contains("Still dripping"));
    }

    @Test
    public void unknownFormShowsTheErrorAndCreatesNoTask() throws Exception {
        // Counts the tasks beforehand, so the last check shows that opening a random, unknown form
        // id added none.
        int tasks = new TaskManager().getTaskList().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class).putExtra("FormId", UUID.randomUUID());
        Robolectric.buildActivity(TaskActivity.class, intent).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(tasks, new TaskManager().getTaskList().size());
    }

    @Test
    public void sendRequestSendsTheEventAndTellsTheScriptTheResult() throws Exception {
        openChaseForm();
        // The second argument is a token; the answer is a call to the request's callback with that
        // token first and a result object second, and the result echoes the sent data.
        host.sendRequest("{\"messageName\":\"Chase\",\"callback\":\"sent\",\"data\":{\"dataItems\":"
                + "[{\"type\":\"string\",\"name\":\"Note\",\"value\":\"Any news?\"}]}}", "chase");
        assertTrue(web().getLastEvaluatedJavascript(), scriptGot("sent(\"chase\","));
        String script = web().getLastEvaluatedJavascript().replace(" ", "");
        assertTrue(script, script.contains("\"result\":\"Succeeded\"") && script.contains("Anynews?"));
        String received = server.getData().getTaskMessages().get(0);
        assertTrue(received, received.startsWith("00000000-0000-0000-0000-000000000000 Chase Json: ") && received.contains("Any news?"));

        // With the server stopped, the same kind of call answers with only result Failed.
        server.stop();
        host.sendRequest("{\"messageName\":\"Chase\",\"callback\":\"again\",\"data\":{}}", "second");
        assertTrue(web().getLastEvaluatedJavascript(), scriptGot("again(\"second\",{\"result\":\"Failed\"})"));
    }

    @Test
    public void pickersAnswerInTheFormsFormatsWithinTheBounds() throws Exception {
        openChaseForm();
        // Value, min and max use yyyy/MM/dd; min and max become the picker's bounds as millis at
        // local midnight.
        host.pickDate("{\"callback\":\"day\",\"value\":\"2024/03/15\",\"min\":\"2024/03/01\",\"max\":\"2024/03/31\"}", "d");
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(new DateTime(2024, 3, 1, 0, 0).getMillis(), date.getDatePicker().getMinDate());
        assertEquals(new DateTime(2024, 3, 31, 0, 0).getMillis(), date.getDatePicker().getMaxDate());
        assertEquals(15, date.getDatePicker().getDayOfMonth());
        // The month in updateDate is zero-based, so 2 is March, and the answer is 2024/03/20.
        date.updateDate(2024, 2, 20);
        press(date);
        assertTrue(scriptGot("day(\"d\",{\"value\":\"2024/03/20\"})"));

        // A page that gives no interval gets no answer; the screen carries on.
        host.pickTime("{\"callback\":\"time\"}", "none");
        press((TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog());
        host.pickTime("{\"callback\":\"time\",\"value\":\"09:10:00\",\"interval\":15}", "t");
        TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // On a 15-minute grid, 9:53 lies 8 minutes after 9:45 and 7 minutes before 10:00, and the
        // answer is 10:00:00, with seconds always 00.
        time.updateTime(9, 53);
        press(time);
        assertTrue(scriptGot("time(\"t\",{\"value\":\"10:00:00\"})"));

        // The date and time dialogs come one after the other, the time dialog opening once the
        // date is pressed. With a 30-minute interval, 14:10 is 10 minutes past 14:00 and 20
        // minutes short of 14:30, and the answer is 2024/03/16 14:00:00.
        host.pickDateTime("{\"callback\":\"visit\",\"value\":\"2024/03/15 09:00:00\",\"interval\":30}", "v");
        date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        date.updateDate(2024, 2, 16);
        press(date);
        time = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        time.updateTime(14, 10);
        press(time);
        assertTrue(scriptGot("visit(\"v\",{\"value\":\"2024/03/1614:00:00\"})"));
    }

    /**
     * Builds a three-step Repair and starts RepairDetailActivity with it under REPAIR. Step
     * statuses differ in case from the current status given (BOOKED against booked, fixed against
     * FIXED), so the tests show that matching the current step ignores case.
     */
    static RepairDetailActivity open(String currentStatus, String amendForm) {
        Repair repair = new Repair("R-1001", "Kitchen tap", "The kitchen tap drips.", currentStatus, "Chase", amendForm, "Cancel",
                Arrays.asList(new Repair.Step("Reported", "Monday", "reported"), new Repair.Step("Booked", "Tuesday", "BOOKED"),
                        new Repair.Step("Fixed", "", "fixed")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RepairDetailActivity.class).putExtra("REPAIR", repair);
        return Robolectric.buildActivity(RepairDetailActivity.class, intent).setup().get();
    }

    static int visible(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void showsTheStepsAndChaseOpensTheTaskScreenWithTheRepair() throws Exception {
        RepairDetailActivity screen = open("booked", "Amend");
        assertEquals(screen.getString(R.string.repair_detail_order_number, "Kitchen tap"),
                ((TextView) screen.findViewById(R.id.repair_title)).getText().toString());
        assertEquals("The kitchen tap drips.", ((TextView) screen.findViewById(R.id.repair_description)).getText().toString());
        ViewGroup steps = screen.findViewById(R.id.repair_step_list);
        assertEquals(3, steps.getChildCount());
        View booked = steps.getChildAt(1);
        assertEquals("Booked", ((TextView) booked.findViewById(R.id.repair_step_title)).getText().toString());
        assertEquals("Tuesday", ((TextView) booked.findViewById(R.id.repair_step_subtitle)).getText().toString());
        // Only the Chase form is deployed, so only its button shows, and only on the current step.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE), Arrays.asList(visible(booked, R.id.repair_step_chase_button),
                visible(booked, R.id.repair_step_amend_button), visible(booked, R.id.repair_step_cancel_button)));
        // A step that is not current gets no Chase button.
        assertEquals(View.GONE, visible(steps.getChildAt(0), R.id.repair_step_chase_button));
        // The last, unreached step shows the unchecked checkbox drawable, and its connecting line
        // is hidden.
        assertEquals(R.drawable.checkbox_unchecked, shadowOf(((ImageView) steps.getChildAt(2)
                .findViewById(R.id.repair_step_checkbox)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, visible(steps.getChildAt(2), R.id.repair_step_line));

        // Chase starts TaskActivity with the Chase form id and initial data holding RepairId,
        // RepairAction = Chase and the signed-in user name, then finishes the detail screen.
        booked.findViewById(R.id.repair_step_chase_button).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(UUID.fromString("3f6c2a1e-8b4d-4c5e-9a7f-1d2e3c4b5a60"), started.getSerializableExtra("FormId"));
        TaskWithData data = TaskWithData.loadFromJsonString(started.getStringExtra("InitialData"));
        assertEquals("R-1001", ((StringDataItem) data.findItem("RepairId")).getValue());
        assertEquals("Chase", ((StringDataItem) data.findItem("RepairAction")).getValue());
        assertEquals("alice", data.getUserName());
        assertTrue(screen.isFinishing());

        // The page starts from the repair's items and sends them with its Note, as the Chase form's script does.
        this.screen = Robolectric.buildActivity(TaskActivity.class, started).setup().get();
        host = (TaskHost) web().getJavascriptInterface(TaskActivity.ScriptInterfaceName);
        JSONObject given = new JSONObject(host.getData());
        // getData hands the page the initial items unchanged.
        assertEquals(new JSONObject(started.getStringExtra("InitialData")).get("dataItems").toString(), given.get("dataItems").toString());
        given.getJSONArray("dataItems").put(new JSONObject("{\"type\":\"string\",\"name\":\"Note\",\"value\":\"Any news?\"}"));
        host.sendRequest(new JSONObject().put("messageName", "Chase").put("callback", "sent")
                .put("data", new JSONObject().put("dataItems", given.get("dataItems"))).toString(), "chase");
        assertTrue(scriptGot("sent(\"chase\","));
        String script = web().getLastEvaluatedJavascript();
        // Cuts out the result object, which runs from the first comma to the last ')' of the
        // callback script, and completes with its data, so the completed task carries what
        // sendRequest echoed.
        host.complete(new JSONObject().put("data", new JSONObject(script.substring(script.indexOf(',') + 1, script.lastIndexOf(')'))).get("data")).toString());
        // Two messages are expected, one from sendRequest and one from complete, and each must
        // hold the repair's items and the Note.
        assertTrue(StandIn.waitUntil(() -> server.getData().getTaskMessages().size() == 2, 10000));
        for (String message : server.getData().getTaskMessages()) {
            assertTrue(message, message.contains("R-1001") && message.contains("RepairAction") && message.contains("Any news?"));
        }
    }

    @Test
    public void lastStepAndMissingFormNamesGetNoButtons() throws Exception {
        // Clearing the credentials first means nobody is signed in when Chase is clicked later.
        NewAuthenticator.getInstance().clearCurrentCredentials();
        // FIXED is the last step, which gets no Chase button even though a Chase form name is
        // given.
        RepairDetailActivity screen = open("FIXED", null);
        ViewGroup steps = screen.findViewById(R.id.repair_step_list);
        for (int i = 0; i < steps.getChildCount(); i++) {
            assertEquals(View.GONE, visible(steps.getChildAt(i), R.id.repair_step_chase_button));
        }
        // With a null amend form name, the Amend button stays hidden even on the current step.
        screen = open("reported", null);
        steps = screen.findViewById(R.id.repair_step_list);
        View first = steps.getChildAt(0);
        assertEquals(View.VISIBLE, visible(first, R.id.repair_step_chase_button));
        assertEquals(View.GONE, visible(first, R.id.repair_step_amend_button));
        // Nobody signed in: the form is not opened and the screen stays.
        first.findViewById(R.id.repair_step_chase_button).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(!screen.isFinishing());
    }
}
