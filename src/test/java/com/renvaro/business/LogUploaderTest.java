/*
 * Covers LogUploader's two ways of getting EventLog output off the device. One uploads the
 * archived logs, and any attachments listed in attachments.txt, to the server. The other hands the
 * archived files to an email app as a single send intent. Upload tests start a StandInServer, sign
 * in through signIn, write entries with EventLog and then inspect what the server recorded.
 * entryId reads an entry's id back from the archived lines, so an attachment can be tied to that
 * entry.
 */
package com.renvaro.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.renvaro.StandIn;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.config.DiscoveryServiceConfiguration;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.standin.StandInServer;
import com.renvaro.utilities.EventLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    /**
     * The folder the server writes received logs into; it is created fresh for each test and
     * removed afterwards.
     */
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    /** Two archived logs and an attachment listed in attachments.txt go to the server once. */
    @Test
    public void uploadLogSendsLogsAndAttachments() throws Exception {
        StandInServer server = StandInServer.start(0, uploads.getRoot());
        try {
            // Points the discovery service of an environment named Local at the server's actual
            // port. The stored log later names this environment in its header.
            DiscoveryServiceConfiguration.setDiscoveryServiceURLDirectly("Local",
                    "https://127.0.0.1:" + server.getPort() + "/Local/Discovery.svc");
            signIn(server, "alice", "Passw0rd!");
            EventLog.addLogEntry("Test", LogSeverity.Warning, "first entry");
            // Each entry is followed by a call to getArchivedLogDirectory, and afterwards exactly
            // two .log files exist, so each call archives the log written so far.
            File archive = EventLog.getArchivedLogDirectory();
            EventLog.addLogEntry("Test", LogSeverity.Information, "second entry");
            archive = EventLog.getArchivedLogDirectory();
            File[] logs = archive.listFiles((d, n) -> n.endsWith(".log"));
            assertEquals(2, logs.length);
            // Records the first entry's id, which attachments.txt must carry to attach a file to
            // that entry.
            String entryId = entryId(archive, "first entry");
            File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.bin");
            byte[] photoBytes = {1, 2, 3, 4};
            Files.write(photo.toPath(), photoBytes);
            // The second line is malformed (two fields) and is skipped.
            Files.write(new File(archive, "attachments.txt").toPath(),
                    (entryId + "\t" + photo.getPath() + "\tphoto.jpg\nbroken\tline\n").getBytes(StandardCharsets.UTF_8));

            // Calling twice shows that the second call sends nothing more: each entry is counted
            // once and the uploaded logs are deleted.
            LogUploader.uploadLog();
            LogUploader.uploadLog();

            Collection<String> texts = server.getData().getLogEntries().values();
            // Entries are found by their "|message" ending, the same form entryId matches.
            assertEquals(1, texts.stream().filter(t -> t.contains("|first entry")).count());
            assertEquals(1, texts.stream().filter(t -> t.contains("|second entry")).count());
            for (File log : logs) {
                assertFalse(log.exists());
            }
            Map<String, byte[]> attachments = server.getData().getLogAttachments();
            assertEquals(1, attachments.size());
            // The key is "<entryId>/photo.jpg": the third field names the stored file, not the
            // local photo.bin.
            assertArrayEquals(photoBytes, attachments.get(entryId + "/photo.jpg"));
            String stored = new String(Files.readAllBytes(uploads.getRoot().listFiles((d, n) -> n.endsWith(".log"))[0].toPath()),
                    StandardCharsets.UTF_8);
            // Each stored log starts with the environment and user header lines, before any entry.
            assertTrue(stored, stored.startsWith("Environment: Local\nUser: alice\n"));
        } finally {
            server.stop();
        }
    }

    /** A user the server refuses gets the app's text with the server's reason; the log is kept. */
    @Test
    public void refusedUploadThrowsAndKeepsLog() throws Exception {
        StandInServer server = StandIn.start();
        try {
            // A user the server refuses to accept logs from.
            signIn(server, "carol", "Welcome1");
            EventLog.addLogEntry("Test", LogSeverity.Information, "carol entry");
            File[] logs = EventLog.getArchivedLogDirectory().listFiles((d, n) -> n.endsWith(".log"));
            try {
                LogUploader.uploadLog();
                fail("The upload was not refused");
            } catch (UploadLogFailedException e) {
                // The message is the app's own text, a colon, then the server's reason.
                assertEquals("The log could not be uploaded: The user carol may not upload logs", e.getMessage());
            }
            // Nothing is recorded and the archived log is kept, so a later upload can still send
            // it.
            assertTrue(server.getData().getLogEntries().isEmpty());
            assertTrue(logs[0].exists());
        } finally {
            server.stop();
        }
    }

    /** Emailing the logs: one send intent with every log as a provider URI; with none, a toast. */
    @Test
    public void emailLog() throws Exception {
        // emailLog starts the send activity and shows its toast through this Activity, so a built
        // and set-up one is passed.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        EventLog.addLogEntry("Test", LogSeverity.Information, "to email");
        File archive = EventLog.getArchivedLogDirectory();
        EventLog.addLogEntry("Test", LogSeverity.Information, "to email too");
        List<String> names = new ArrayList<>();
        // Every file in the archive, logs or not, should become one attachment.
        for (File f : EventLog.getArchivedLogDirectory().listFiles()) {
            names.add(f.getName());
        }

        LogUploader.emailLog(app, new String[] {"desk@example.com"}, "Logs", "See attached");
        // The copies stay in the app's own storage, not in the shared downloads folder.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "1stTouchLogs").exists());

        // Exactly one intent is started: the check below finds no second one.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertArrayEquals(new String[] {"desk@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(names.size(), streams.size());
        for (Uri uri : streams) {
            // Each stream is a content URI under the provider's logs path with the file name as
            // its last segment. The receiving app reads through the provider, not through a file
            // path.
            assertEquals("content://com.renvaro.selfservice.link.provider/logs/" + uri.getLastPathSegment(), uri.toString());
            assertTrue(names.contains(uri.getLastPathSegment()));
        }
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // With the archive and current.log removed there is nothing to send. Null recipients are
        // then accepted, a toast is shown and no intent is started.
        for (File f : archive.listFiles()) {
            f.delete();
        }
        new File(archive.getParentFile(), "current.log").delete();
        LogUploader.emailLog(app, null, "Logs", "See attached");
        assertEquals(app.getString(R.string.error_emailing_logs_no_files), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** Signs in through the sign-in screen and waits until the user's credentials are in place. */
    static void signIn(StandInServer server, String user, String password) throws InterruptedException {
        StandIn.signIn(user, password);
        // Polls for up to 30 seconds until credentials exist, belong to this user and hold a token
        // the server still counts live. This means an earlier user's credentials cannot pass.
        assertTrue("not signed in", StandIn.waitUntil(() -> NewAuthenticator.getInstance().getCurrentCredentials() != null
                && user.equals(NewAuthenticator.getInstance().getCurrentCredentials().getUserName())
                && server.getData().isTokenLive(NewAuthenticator.getInstance().getCurrentCredentials().getPassToken()), 30000));
    }

    /**
     * Returns the second pipe-separated field of the first line ending in "|message": "x|42|first
     * entry" gives "42". If no line matches, the AssertionError fails the test.
     */
    private static String entryId(File archive, String message) throws Exception {
        for (File log : archive.listFiles((d, n) -> n.endsWith(".log"))) {
            for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                if (line.endsWith("|" + message)) {
                    return line.split("\\|")[1];
                }
            }
        }
        throw new AssertionError("No entry " + message);
    }
}
