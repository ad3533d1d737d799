/*
 * Checks tasks and their related stores on a signed-in device against a StandIn server. This
 * covers the task list and its encrypted files, the editor, working copies made by the default
 * factory, task events with their file names and quarantine, and task resources that download in
 * blocks and get purged. Each test waits for the app to be ready, resets the process-wide resource
 * manager, signs in and waits for the data encryption key. It then registers a listener that
 * records each resource update as name, status and percent, and background downloads are observed
 * by polling that record. Helpers build task data with a single Note item, and task messages with
 * JSON content and one attachment.
 */
package com.renvaro.business.tasks;

import android.app.Notification;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.renvaro.StandIn;
import com.renvaro.business.EncryptedDataSerialiser;
import com.renvaro.business.FormManagerTest;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.config.ConfigSettings;
import com.renvaro.business.forms.TaskWithData;
import com.renvaro.business.forms.dataitems.StringDataItem;
import com.renvaro.business.tasks.exceptions.FailedToLoadTaskException;
import com.renvaro.common.FileUtility;
import com.renvaro.common.UUIDUtility;
import com.renvaro.exceptions.FormatException;
import com.renvaro.services.taskqueue.AttachmentInfo;
import com.renvaro.services.taskqueue.TaskData;
import com.renvaro.services.taskqueue.TaskDataFormat;
import com.renvaro.services.taskqueue.TaskMessage;
import com.renvaro.business.usernotifications.UserNotificationPublisher;
import com.renvaro.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tasks, their working copies, their events and task resources, as the screens and the task queue use them. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    private StandInServer server;
    /**
     * Config key for the age in days after which unused resources are purged.
     */
    private static final String DAYS = "Delete Unused Task Resources After Days";
    private final TaskResourceManager resources = TaskResourceManager.Instance;
    /**
     * A list safe for concurrent use, since updates may be added by background work while the test
     * reads it.
     */
    private final List<String> updates = new CopyOnWriteArrayList<>();
    /**
     * Records each update as text such as 'SiteMap Downloading 43'.
     */
    private final TaskResourceUpdateEventListener listener =
            e -> updates.add(e.getData().getName() + " " + e.getData().getStatus() + " " + e.getData().getPercentDownloaded());

    @Before
    public void signIn() throws Exception {
        // Waits for the app to be ready, as FormManagerTest does, before any store is used.
        FormManagerTest.awaitAppReady();
        // The resource manager is process-wide and keeps its directories; each test has a new data directory.
        for (String name : new String[]{"_taskResourcesDirectory", "_taskResourcesExtractedDirectory",
                "_taskResourcesPartialDownloadsDirectory", "_taskResourceList"}) {
            // The File fields are set with a null target, so they are static, and are cleared to
            // null. The list field is replaced on the singleton with a new empty list, so no
            // resource from an earlier test stays listed.
            Field field = TaskResourceManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(field.getType() == File.class ? null : resources, field.getType() == File.class ? null : new ArrayList<>());
        }
        server = StandIn.start();
        StandIn.signIn("alice", "Passw0rd!");
        // Tasks, events and resources are stored encrypted, so the test waits up to 15 seconds
        // until the signed-in credentials have the encryption key.
        assertTrue("signed in with the data key", StandIn.waitUntil(() -> NewAuthenticator.getInstance().getCurrentCredentials() != null
                && NewAuthenticator.getInstance().getCurrentCredentials().isEncryptionKeyAvailable(), 15000));
        // Registered after sign-in and removed in stop, so each test sees only its own updates.
        resources.registerTaskResourceUpdateEventListener(listener);
    }

    @After
    public void stop() {
        resources.unregisterTaskResourceUpdateEventListener(listener);
        server.stop();
    }

    /**
     * The form type id is a name-based UUID of the form name, so equal names give equal ids.
     * createdAt is set minutesAgo minutes back, at 60000 ms per minute.
     */
    static TaskWithData data(String form, String note, int minutesAgo) {
        TaskWithData data = new TaskWithData();
        data.setFormTypeId(UUID.nameUUIDFromBytes(form.getBytes()));
        data.setFormTypeName(form);
        data.setCreatedAt(new DateTime(System.currentTimeMillis() - minutesAgo * 60000L));
        StringDataItem item = new StringDataItem("Note");
        item.setValue(note);
        data.addDataItem(item);
        return data;
    }

    /**
     * Assumes the task holds the Note item made by data.
     */
    static String note(Task task) {
        return ((StringDataItem) task.getTaskWithData().findItem("Note")).getValue();
    }

    @Test
    public void taskManagerListsSavedTasksOldestFirstAndSkipsUnreadableFiles() throws Exception {
        TaskManager manager = new TaskManager();
        // Chase is created first but dated 1 minute ago, and Repair second but dated 10 minutes
        // ago, so an oldest-first list puts Repair first.
        Task newer = manager.createTask(data("Chase", "second", 1));
        Task older = manager.createTask(data("Repair", "first", 10));
        // An unreadable .task file in the tasks directory is skipped, which leaves two tasks.
        FileUtility.writeAllText(new File(TaskManager.getTasksDirectory(), "junk.task"), "not a task");

        List<Task> tasks = manager.getTaskList();
        assertEquals(2, tasks.size());
        assertEquals(older.getLocalTaskId(), tasks.get(0).getLocalTaskId());
        assertEquals("first", note(tasks.get(0)));
        assertEquals(newer.getLocalTaskId(), tasks.get(1).getLocalTaskId());
        assertEquals(TaskStatus.New, tasks.get(1).getStatus());
        // The note text must not appear in the raw task file.
        assertFalse("stored encrypted", FileUtility.readAllText(newer.getFile()).contains("second"));
    }

    @Test
    public void editorSavesStatusAndHistoryButNotTheInternalStatus() throws Exception {
        Task task = new TaskManager().createTask(data("Chase", "n", 0));
        TaskEditor editor = new TaskEditor(task);
        // The internal setter changes only the task held in memory, so reloading the file still
        // gives New.
        editor.setStatusInternal(TaskStatus.Completed);
        assertEquals(TaskStatus.Completed, task.getStatus());
        assertEquals(TaskStatus.New, Task.load(task.getFile()).getStatus());
        // setStatus and setNavigationHistory both save, so a fresh load shows the status and the
        // page list.
        editor.setStatus(TaskStatus.InProgress);
        editor.setNavigationHistory(() -> Arrays.asList("page1", "page2"));
        Task saved = Task.load(task.getFile());
        assertEquals("InProgress [page1, page2]", saved.getStatus() + " " + saved.getNavigationHistory().getEntries());
    }

    @Test
    public void factoryMakesWorkingTasksFourWaysAndCompletingQueuesTheData() throws Exception {
        IWorkingTaskFactory factory = new DefaultWorkingTaskFactory();
        Task task = new TaskManager().createTask(data("Chase", "original", 0));
        try {
            // With no working file recorded on the task, making a working task fails.
            factory.createWorkingTask(task);
            fail("no working copy yet");
        } catch (FailedToLoadTaskException expected) {
        }

        // Naming a file makes the working copy and records it on the saved task.
        WorkingTask first = factory.createWorkingTask(task, "a.working");
        Task reloaded = Task.load(task.getFile());
        assertEquals(first.getFile(), reloaded.getWorkingTaskFile());
        // Saving item JSON to the working copy moves its status to InProgress.
        first.save(new JSONObject(Collections.singletonMap("dataItems",
                Collections.singletonList(new StringDataItem("Note") {{ setValue("edited"); }}.saveToJson()))));
        assertEquals(TaskStatus.InProgress, first.getStatus());

        // Loaded from the working file recorded on the task, so it shows the edit.
        WorkingTask loaded = factory.createWorkingTask(reloaded);
        assertEquals("edited", note(loaded));
        // Copying a working task to another file keeps both files and switches the task's record
        // to the new one.
        WorkingTask copy = factory.createWorkingTask(loaded, "b.working");
        assertTrue(first.getFile().exists() && copy.getFile().exists());
        assertEquals(copy.getFile(), Task.load(task.getFile()).getWorkingTaskFile());

        // Built from in-memory data over the copy's file. Nothing is written until save, and the
        // task itself keeps its original note.
        WorkingTask inMemory = factory.createWorkingTask(data("Chase", "in memory", 0), copy);
        assertEquals("edited", note(Task.load(copy.getFile())));
        inMemory.save();
        assertEquals("in memory", note(Task.load(copy.getFile())));
        assertEquals("original", note(task));

        // Completing writes the working data into the task file as Completed, deletes the working
        // file and sends one task message to the server.
        inMemory.complete();
        Task done = Task.load(task.getFile());
        assertEquals(TaskStatus.Completed, done.getStatus());
        assertEquals("in memory", note(done));
        assertFalse(copy.getFile().exists());
        assertTrue(StandIn.waitUntil(() -> server.getData().getTaskMessages().size() == 1, 10000));
        String sent = server.getData().getTaskMessages().get(0);
        // The message goes out under the empty task id, with Json content that contains the note.
        assertTrue(sent, sent.startsWith(UUIDUtility.Empty + " Complete Json: ") && sent.contains("in memory"));
    }

    /**
     * A message with JSON content, one attachment at index 0 and a fixed sent time, so saved
     * events can be compared field by field.
     */
    static TaskMessage message(UUID taskId, String name) {
        TaskData data = new TaskData();
        data.setFormat(TaskDataFormat.Json);
        data.setContent("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        AttachmentInfo attachment = new AttachmentInfo();
        attachment.setIndex(0);
        attachment.setContent(new byte[]{1, 2, 3});
        data.setAttachments(Collections.singletonList(attachment));
        TaskMessage message = new TaskMessage();
        message.setTaskId(taskId);
        message.setMessageName(name);
        message.setSentAt(new DateTime(2024, 1, 2, 3, 4));
        message.setTaskData(data);
        return message;
    }

    @Test
    public void eventsSaveLoadQuarantineAndNameTheirFiles() throws Exception {
        UUID local = UUID.randomUUID();
        UUID queueId = UUID.randomUUID();
        // For a dotted message name only the last part goes into the file name, so forms.Chase is
        // saved as the local id followed by .Chase.event.
        TaskEvent event = new TaskEvent(local, message(queueId, "forms.Chase"), "alice");
        event.setIsCompletionEvent(true);
        event.save();
        // A second event for the same task and name gets .1 before the suffix instead of
        // overwriting the first.
        TaskEvent second = new TaskEvent(local, message(UUIDUtility.Empty, "Chase"), "alice");
        second.save();
        File dir = TaskEventManager.getMessagesDirectory();
        File file = new File(dir, local + ".Chase.event");
        File file1 = new File(dir, local + ".Chase.1.event");
        assertTrue(file.exists() && file1.exists());
        // Saved events are not stored as plain JSON on disk.
        assertFalse(FileUtility.readAllText(file).startsWith("{"));

        // Loading gives back an equal event with the same id, flag, user, sent time, content and
        // attachment.
        TaskEvent back = TaskEvent.get(file);
        assertEquals(event, back);
        assertEquals(Arrays.asList(event.getEventId(), true, "alice", event.getMessage().getSentAt().getMillis()),
                Arrays.asList(back.getEventId(), back.getIsCompletionEvent(), back.getUserName(), back.getMessage().getSentAt().getMillis()));
        assertEquals("{\"a\":1}", new String(back.getMessage().getTaskData().getContent(), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[]{1, 2, 3}, back.getMessage().getTaskData().getAttachments().iterator().next().getContent());
        // toString gives the task id and message name, or 'Unscheduled task' and the name when the
        // task id is empty.
        assertEquals(queueId + " forms.Chase", back.toString());
        assertEquals("Unscheduled task Chase", TaskEvent.get(file1).toString());

        // The task id is read from the first part of the file name and the message name from the
        // second.
        assertEquals(local, TaskEvent.getTaskIdFromFileName(file1));
        assertEquals("Chase", TaskEvent.getMessageNameFromFileName(file1));
        try {
            // A name with only two parts has no task id part, so it is refused with
            // FormatException.
            TaskEvent.getMessageNameFromFileName(new File(dir, "Chase.event"));
            fail("too few parts");
        } catch (FormatException expected) {
        }

        // Quarantining moves each file, under the same name, into the queue's quarantine
        // directory.
        back.quarantine();
        TaskEvent.get(file1).quarantine();
        File quarantine = TaskEventQueue.getQuarantineDirectory();
        assertFalse(file.exists() || file1.exists());
        assertTrue(new File(quarantine, local + ".Chase.event").exists() && new File(quarantine, local + ".Chase.1.event").exists());
    }

    @Test
    public void plainJsonEventOfAScheduledTaskTakesTheTaskQueueId() throws Exception {
        UUID queueId = UUID.randomUUID();
        // Plain JSON rather than the saved encrypted form, filed under the empty local id, with
        // EventId and LocalTaskId both null.
        File file = new File(TaskEventManager.getMessagesDirectory(), UUIDUtility.Empty + ".Amend.event");
        FileUtility.writeAllText(file, "{\"EventId\":null,\"IsCompletionEvent\":false,\"LocalTaskId\":null,"
                + "\"Message\":{\"MessageName\":\"Amend\",\"TaskId\":\"" + queueId + "\",\"SentAt\":null,"
                + "\"TaskData\":{\"Compressed\":false,\"Content\":\"e30=\"}},\"UserName\":\"bob\"}");
        // On load, the local task id is taken from the message's TaskId and a new non-empty event
        // id is assigned.
        TaskEvent event = TaskEvent.get(file);
        assertEquals(queueId, event.getLocalTaskId());
        assertNotEquals(UUIDUtility.Empty, event.getEventId());
        assertEquals("{}", new String(event.getMessage().getTaskData().getContent(), StandardCharsets.UTF_8));
        assertEquals(queueId + " Amend", event.toString());
        // The loaded event is also listed as waiting.
        assertEquals(1, TaskEventManager.getWaitingEvents().size());

        // Unparsable text: listing the waiting events quarantines the file under its own name
        // instead of returning it.
        FileUtility.writeAllText(file, "{\"Message\": oops");
        assertTrue(TaskEventManager.getWaitingEvents().isEmpty());
        assertTrue(new File(TaskEventQueue.getQuarantineDirectory(), file.getName()).exists());
        // A second unreadable event of that name is quarantined beside the first.
        FileUtility.writeAllText(file, "{\"Message\": again");
        assertTrue(TaskEventManager.getWaitingEvents().isEmpty());
        assertTrue(new File(TaskEventQueue.getQuarantineDirectory(), UUIDUtility.Empty + ".Amend.1.event").exists());
    }

    /** The stand-in's content: its seed text line by line, cut at the size. */
    static byte[] content(String seed, int size) {
        StringBuilder sb = new StringBuilder();
        for (int line = 1; sb.length() < size; line++) {
            sb.append(seed).append(' ').append(line).append('\n');
        }
        sb.setLength(size);
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Resources are stored encrypted as Base64 text; this loads a resource and decodes it back to
     * raw bytes.
     */
    static byte[] stored(String name) {
        return Base64.decode(EncryptedDataSerialiser.load(new File(TaskResourceManager.getTaskResourcesDirectory(), name)), Base64.DEFAULT);
    }

    /**
     * Polls for up to 20 seconds for an exact update string.
     */
    private boolean await(String update) throws InterruptedException {
        return StandIn.waitUntil(() -> updates.contains(update), 20000);
    }

    @Test
    public void downloadsInBlocksIntoTheEncryptedStoreReportingProgress() throws Exception {
        // SiteMap is 300000 bytes, and progress is the truncated percent after each 131072-byte
        // block: 131072 of 300000 gives 43, 262144 gives 87, then 100.
        resources.requestDownload("SiteMap", null);
        assertTrue(updates.toString(), await("SiteMap Downloaded 100"));
        assertEquals(Arrays.asList("SiteMap Downloading 0", "SiteMap Downloading 43", "SiteMap Downloading 87",
                "SiteMap Downloading 100", "SiteMap Downloaded 100"), updates);
        assertArrayEquals(content("Site map block", 300000), stored("SiteMap"));
        // The partial file is removed once the resource is stored.
        assertFalse(new File(TaskResourceManager.getTaskResourcesPartialDownloadsDirectory(), "SiteMap").exists());

        // A second request for a resource already downloaded adds no update, so the count stays at
        // 5.
        resources.processRequestDownload("SiteMap", null);
        assertEquals(5, updates.size());
    }

    @Test
    public void partialDownloadResumesAndABrokenPartialStartsAgain() throws Exception {
        // Writes exactly one 131072-byte block of SiteMap as a valid partial, and 1000 zero bytes
        // as a SafetyNotes partial that does not match its content.
        byte[] siteMap = content("Site map block", 300000);
        File partials = TaskResourceManager.getTaskResourcesPartialDownloadsDirectory();
        try (FileOutputStream out = new FileOutputStream(new File(partials, "SiteMap"))) {
            out.write(siteMap, 0, 128 * 1024);
        }
        try (FileOutputStream out = new FileOutputStream(new File(partials, "SafetyNotes"))) {
            out.write(new byte[1000]);
        }
        // initialise picks up the partial files and resumes them.
        resources.initialise();
        assertTrue(updates.toString(), await("SiteMap Downloaded 100") && await("SafetyNotes Downloaded 100"));
        // The first SiteMap progress after 0 is 43, the share the block already on disk gives,
        // with no other update in between.
        assertTrue(updates.toString(), updates.indexOf("SiteMap Downloading 43") == updates.indexOf("SiteMap Downloading 0") + 1);
        assertArrayEquals(siteMap, stored("SiteMap"));
        // The broken SafetyNotes partial is discarded and the full 5000 bytes are fetched again.
        assertArrayEquals(content("Safety notes", 5000), stored("SafetyNotes"));
    }

    @Test
    public void serverFaultEndsTheDownloadWithTheFailureNotice() throws Exception {
        // Any notice left over is withdrawn first, so the wait below can only be satisfied by a
        // new one.
        UserNotificationPublisher.unpublish(65285);
        resources.requestDownload("Floorplan", null);
        assertTrue(StandIn.waitUntil(() -> StandIn.notification(65285) != null, 20000));
        assertTrue(StandIn.notification(65285).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Floorplan"));
        // A server fault ends the download after the 0 update with NotDownloaded, and nothing is
        // stored.
        assertEquals(Arrays.asList("Floorplan Downloading 0", "Floorplan NotDownloaded 0"), updates);
        assertFalse(new File(TaskResourceManager.getTaskResourcesDirectory(), "Floorplan").exists());
    }

    /**
     * Makes a zero-filled file of the given length in the resource directory and backdates it. The
     * long constant keeps days times 86400000 from overflowing int; 40 days is 3,456,000,000 ms.
     */
    private static File resource(String name, long length, int daysAgo) throws Exception {
        File file = new File(TaskResourceManager.getTaskResourcesDirectory(), name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        file.setLastModified(System.currentTimeMillis() - daysAgo * 86400000L);
        return file;
    }

    @Test
    public void purgeRemovesUnusedResourcesPastTheDaysOrOverTheLimitAndResetAllowsANewDownload() throws Exception {
        // Old and Used are past a 10-day limit and Recent is not. Used is named by a saved task,
        // so it counts as in use.
        File old = resource("Old", 10, 20);
        File recent = resource("Recent", 10, 1);
        File used = resource("Used", 10, 40);
        TaskWithData data = data("Chase", "n", 0);
        data.addResourceName("Used");
        new TaskManager().createTask(data);
        // initialise reads the files already in the directory into the resource list.
        resources.initialise();

        // With no day limit set and little stored, nothing is purged.
        resources.purgeTaskResources();
        assertTrue("no days set, under the limit", old.exists() && recent.exists());
        // With a 10-day limit, Old goes, Recent stays as too new and Used stays as in use. A
        // purged resource returns to NotDownloaded.
        ConfigSettings.getInstance().setValueInt(DAYS, 10, true);
        resources.purgeTaskResources();
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(old.exists(), recent.exists(), used.exists()));
        assertEquals(TaskResourceStatus.NotDownloaded, resources.getTaskResource("Old").getStatus());

        ConfigSettings.getInstance().removeSetting(DAYS);
        // 30 << 20 is 31457280 bytes, so each file is 30 MiB. With the day limit removed, the size
        // limit takes the oldest unused file, Big at 5 days, and stops once under the limit, so
        // Bigger stays; Used is older but kept.
        File big = resource("Big", 30 << 20, 5);
        File bigger = resource("Bigger", 30 << 20, 2);
        resources.initialise();
        resources.purgeTaskResources();
        assertEquals("oldest unused first until under the limit", Arrays.asList(false, true, true, true),
                Arrays.asList(big.exists(), bigger.exists(), recent.exists(), used.exists()));

        // Reset deletes the file and sets the resource back to NotDownloaded.
        resources.resetTaskResource("Recent");
        assertFalse(recent.exists());
        assertEquals(TaskResourceStatus.NotDownloaded, resources.getTaskResource("Recent").getStatus());
        resources.requestDownload("SiteMap", "Site");
        assertTrue(await("SiteMap Downloaded 100"));
        // After a reset the same resource can be requested again, so the wait is for a second
        // Downloaded 100 after the first.
        resources.resetTaskResource("SiteMap");
        resources.requestDownload("SiteMap", null);
        assertTrue(StandIn.waitUntil(() -> updates.lastIndexOf("SiteMap Downloaded 100") > updates.indexOf("SiteMap Downloaded 100"), 20000));
    }
}
