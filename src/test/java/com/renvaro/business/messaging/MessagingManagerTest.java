/*
 * Drives the message manager against a StandIn server with a signed-in user. It checks what a
 * synchronise stores, lists, acknowledges and notifies, and how read and delete marks reach the
 * server. Each test starts the server and waits for a live token before it acts, and the server is
 * stopped afterwards. Background work is observed by polling with StandIn.waitUntil, either on the
 * statuses the server records for each message or on local files. A small Blocker request occupies
 * the comms scheduler, so the test can hold queued requests and cancel them at chosen points.
 */
package com.renvaro.business.messaging;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvaro.StandIn;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.comms.CommsDirection;
import com.renvaro.business.comms.CommsRequest;
import com.renvaro.business.comms.CommsScheduler;
import com.renvaro.business.usernotifications.NewMessageUserNotification;
import com.renvaro.services.messaging.MessageRecipientStatus;
import com.renvaro.standin.StandInServer;

import java.io.File;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingManagerTest {
    /**
     * Fixed message ids that the assertions expect the server's data to hold: M1 to M3 must be
     * listed in that order and M4 must not be found. All four share the first half of their text,
     * which matters for the notification id taken below.
     */
    private static final UUID M1 = UUID.fromString("6f1c2a10-0000-4000-8000-000000000001");
    private static final UUID M2 = UUID.fromString("6f1c2a10-0000-4000-8000-000000000002");
    private static final UUID M3 = UUID.fromString("6f1c2a10-0000-4000-8000-000000000003");
    private static final UUID M4 = UUID.fromString("6f1c2a10-0000-4000-8000-000000000004");

    private StandInServer server;

    /**
     * Starts the server and signs in, then polls for up to 30 seconds until the authenticator
     * holds credentials whose pass token the server still reports live, so no test acts before the
     * session is usable.
     */
    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.signIn("alice", "Passw0rd!");
        assertTrue("not signed in", StandIn.waitUntil(() -> NewAuthenticator.getInstance().getCurrentCredentials() != null
                && server.getData().isTokenLive(NewAuthenticator.getInstance().getCurrentCredentials().getPassToken()), 30000));
    }

    /**
     * Runs after every test, failing ones included, so each test gets a fresh server.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    /** Synchronise, read, mark read and delete, as the messages screen does. */
    @Test
    public void synchroniseThenMarkReadAndDeleted() throws Exception {
        // Messages are stored one file per message in this directory, named by id with the
        // .message suffix.
        File directory = MessagingManager.getMessagingDirectory();
        // A stray file that is not a message: skipped on load.
        Files.write(new File(directory, "notes.txt").toPath(), "not a message".getBytes(StandardCharsets.UTF_8));
        // Each listener call records the list it was given, so the last entry is the most recent
        // full list.
        List<List<Message>> notices = new ArrayList<>();
        MessagesUpdatedEventListener listener = e -> notices.add(e.getData());
        MessagingManager.Instance.registerMessagesUpdatedListener(listener);
        // The finally block unregisters the listener because the manager instance is shared by
        // every test.
        try {
            // The worker takes the manager's lock, as getMessages does, so it waits while another holds it.
            synchronized (MessagingManager.Instance) {
                MessagingManager.Instance.synchroniseMessages();
                // Inside the lock, the M1 file must not appear within 3 seconds, which shows that
                // the synchronise runs on another thread and is held back by the lock.
                assertFalse(StandIn.waitUntil(() -> new File(directory, M1 + ".message").exists(), 3000));
            }
            // Once the lock is released the worker carries on, and the server records M1 as
            // Received when the device acknowledges it.
            assertTrue(StandIn.waitUntil(() -> "Received".equals(server.getData().getMessageStatus(M1)), 15000));
            // The result is not asserted; the wait only gives the listener time to run before its
            // last list is read below.
            StandIn.waitUntil(() -> !notices.isEmpty(), 5000);

            // Three messages are expected even though notes.txt sits in the same directory, and
            // they come back in the order M1, M2, M3.
            List<Message> messages = MessagingManager.Instance.getMessages();
            assertEquals(3, messages.size());
            assertEquals(M1, messages.get(0).getId());
            assertEquals(M2, messages.get(1).getId());
            assertEquals(M3, messages.get(2).getId());
            assertNull(MessagingManager.Instance.getMessage(M4));
            assertEquals("Rota change", MessagingManager.Instance.getMessage(M2).getSubject());
            assertEquals(MessageRecipientStatus.Received, MessagingManager.Instance.getMessage(M1).getStatus());
            // Two of the three are unread; marking M2 read below takes the count from 2 to 1.
            assertEquals(2, MessagingManager.Instance.getNumberOfUnreadMessages());
            assertEquals(3, notices.get(notices.size() - 1).size());

            // The subject text does not appear in the raw file, yet loading the same file through
            // the Message constructor gives it back, so the contents are encoded on disk.
            String saved = new String(Files.readAllBytes(new File(directory, M2 + ".message").toPath()), StandardCharsets.UTF_8);
            assertFalse(saved.contains("Rota change"));
            assertEquals("Rota change", new Message(new File(directory, M2 + ".message")).getSubject());

            // The cast keeps the low 32 bits of the id's high half. The ids share that half, so
            // every message maps to the same notification id, and the notice left showing may
            // belong to M1 or M2; either is accepted.
            int noticeId = (int) M1.getMostSignificantBits();
            String shown = shadowOf(StandIn.notification(noticeId).contentIntent).getSavedIntent()
                    .getStringExtra(NewMessageUserNotification.EXTRA_MESSAGE_ID);
            assertTrue(M1.toString().equals(shown) || M2.toString().equals(shown));

            // Marking a message read is reported to the server and also updates the message held
            // in memory.
            MessagingManager.Instance.markMessageAsRead(M2);
            assertTrue(StandIn.waitUntil(() -> "Read".equals(server.getData().getMessageStatus(M2)), 10000));
            assertEquals(MessageRecipientStatus.Read, MessagingManager.Instance.getMessage(M2).getStatus());
            assertEquals(1, MessagingManager.Instance.getNumberOfUnreadMessages());

            // Once the server records Deleted, the message is gone both from memory and from disk.
            MessagingManager.Instance.markMessageAsDeleted(M1);
            assertTrue(StandIn.waitUntil(() -> "Deleted".equals(server.getData().getMessageStatus(M1)), 10000));
            assertNull(MessagingManager.Instance.getMessage(M1));
            assertFalse(new File(directory, M1 + ".message").exists());
        } finally {
            // Unregistered even when an assertion fails, since the manager outlives the test.
            MessagingManager.Instance.unregisterMessagesUpdatedListener(listener);
        }
    }

    /** A request of the test's own that holds the scheduler until released. */
    private static class Blocker extends CommsRequest {
        /**
         * Counted down once by the test to end doAction. If it is never counted down, the await
         * gives up after 10 seconds, so the scheduler is freed anyway.
         */
        final CountDownLatch release = new CountDownLatch(1);

        /**
         * Sends itself from a new thread. Sending is relied on to return only after the request
         * has run, and the test must keep going while this request holds the scheduler.
         */
        Blocker() {
            super("blocker", CommsDirection.Request, 0);
            new Thread(() -> CommsScheduler.Instance.send(this)).start();
        }

        @Override
        public void doAction() throws InterruptedIOException {
            try {
                // The boolean result is ignored: a timeout ends the action the same way a release
                // does.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // doAction may only throw InterruptedIOException, so an interrupt is reported in
                // that form.
                throw new InterruptedIOException();
            }
        }
    }

    /**
     * True when exactly size requests wait behind the current one.
     */
    private static boolean pending(int size) {
        return CommsScheduler.Instance.getPendingList().size() == size;
    }

    /** A delete with no messages held still reaches the server; new messages whose details fail still list. */
    @Test
    public void deleteWithNoMessagesHeldAndSynchroniseWithoutDetails() throws Exception {
        // An empty listener, registered and removed in the same way as in the first test.
        MessagesUpdatedEventListener listener = e -> { };
        MessagingManager.Instance.registerMessagesUpdatedListener(listener);
        try {
            // A synchronise whose update request is cancelled leaves no messages held.
            Blocker first = new Blocker();
            // first must be running before the synchronise starts, so that the synchronise's
            // request is queued rather than run.
            assertTrue(StandIn.waitUntil(() -> CommsScheduler.Instance.getCurrentRequest() == first, 5000));
            MessagingManager.Instance.synchroniseMessages();
            // The single pending request is the synchronise's update request. cancelAll drops it
            // before first is released, so it never runs and no messages are held.
            assertTrue(StandIn.waitUntil(() -> pending(1), 5000));
            CommsScheduler.Instance.cancelAll();
            first.release.countDown();

            // With no messages held, the delete for M2 must still reach the server.
            MessagingManager.Instance.markMessageAsDeleted(M2);
            assertTrue(StandIn.waitUntil(() -> "Deleted".equals(server.getData().getMessageStatus(M2)), 10000));

            // The updates arrive, the request for the new messages' details is cancelled.
            Blocker second = new Blocker();
            // second holds the scheduler while the synchronise queues its update request. third is
            // queued after it, which gives two pending.
            assertTrue(StandIn.waitUntil(() -> CommsScheduler.Instance.getCurrentRequest() == second, 5000));
            MessagingManager.Instance.synchroniseMessages();
            assertTrue(StandIn.waitUntil(() -> pending(1), 5000));
            Blocker third = new Blocker();
            assertTrue(StandIn.waitUntil(() -> pending(2), 5000));
            // Releasing second lets the update request run. Its results queue a details request,
            // which lands behind third, so the wait is for third to be current with one request
            // pending.
            second.release.countDown();
            assertTrue(StandIn.waitUntil(() -> CommsScheduler.Instance.getCurrentRequest() == third && pending(1), 10000));
            // Cancelling now drops only the details request.
            CommsScheduler.Instance.cancelAll();
            third.release.countDown();

            // The new message is still acknowledged and listed.
            assertTrue(StandIn.waitUntil(() -> "Received".equals(server.getData().getMessageStatus(M1)), 10000));
            assertEquals(MessageRecipientStatus.Received, MessagingManager.Instance.getMessage(M1).getStatus());
            assertTrue(MessagingManager.Instance.getMessages().contains(MessagingManager.Instance.getMessage(M1)));
        } finally {
            MessagingManager.Instance.unregisterMessagesUpdatedListener(listener);
        }
    }

    /** Sent-at text: time today, weekday and time within a week, else the date. */
    @Test
    public void sentAtText() {
        // The offsets use long arithmetic; 30 days is 2,592,000,000 ms, which is beyond int range.
        long now = System.currentTimeMillis();
        long threeDaysAgo = now - 3L * 24 * 60 * 60 * 1000;
        long monthAgo = now - 30L * 24 * 60 * 60 * 1000;
        // Now shows as time only, three days ago as weekday and time, and thirty days ago as the
        // date. The expected text is built with SimpleDateFormat in the default locale.
        assertEquals(format("HH:mm", now), sentAtText(now));
        assertEquals(format("E HH:mm", threeDaysAgo), sentAtText(threeDaysAgo));
        assertEquals(format("d MMM yyyy", monthAgo), sentAtText(monthAgo));
    }

    /**
     * Builds a Received message with a random id and only its sent time set, and returns the text
     * the message derives from that time.
     */
    private static String sentAtText(long millis) {
        Message message = new Message(UUID.randomUUID(), MessageRecipientStatus.Received);
        message.setSentAt(new DateTime(millis));
        return message.getSentAtText();
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
