package com.renvaro.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvaro.business.CommunicationStatus;
import com.renvaro.business.ConnectionHistoryEntry;

import i8.c_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import json.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A manual event lets every waiter through until reset. */
    @Test
    public void manualResetEventAcrossThreads() throws Exception {
        ManualResetEvent event = new ManualResetEvent(false);
        CountDownLatch passed = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            start(() -> {
                if (event.waitOne(10, TimeUnit.SECONDS)) {
                    passed.countDown();
                }
            });
        }
        assertFalse(passed.await(100, TimeUnit.MILLISECONDS));
        event.set();
        assertTrue(passed.await(10, TimeUnit.SECONDS));
        assertTrue(event.waitOne(1, TimeUnit.MILLISECONDS));
        event.reset();
        assertFalse(event.isSignalled());
        assertFalse(event.waitOne(50, TimeUnit.MILLISECONDS));
    }

    /** An auto event lets one waiter through per set; a set with nobody waiting is kept for one. */
    @Test
    public void autoResetEventAcrossThreads() throws Exception {
        AutoResetEvent event = new AutoResetEvent(false);
        AtomicInteger passed = new AtomicInteger();
        for (int i = 0; i < 2; i++) {
            start(() -> {
                if (event.waitOne(10, TimeUnit.SECONDS)) {
                    passed.incrementAndGet();
                }
            });
        }
        event.set();
        assertTrue(waitFor(() -> passed.get() == 1));
        Thread.sleep(100);
        assertEquals(1, passed.get());
        event.set();
        assertTrue(waitFor(() -> passed.get() == 2));
        event.set();
        assertTrue(event.waitOne(1, TimeUnit.MILLISECONDS));
        assertFalse(event.waitOne(50, TimeUnit.MILLISECONDS));
    }

    /** Two threads take turns on one key; exiting a key never entered does nothing. */
    @Test
    public void monitorEnterExitFromTwoThreads() throws Exception {
        Object key = "task-42";
        Monitor.exit("never entered");
        CountDownLatch ownerIn = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch ownerOut = new CountDownLatch(1);
        CountDownLatch secondIn = new CountDownLatch(1);
        start(() -> {
            Monitor.enter(key);
            ownerIn.countDown();
            release.await();
            Monitor.exit(key);
            ownerOut.countDown();
        });
        assertTrue(ownerIn.await(10, TimeUnit.SECONDS));
        start(() -> {
            Monitor.enter(key);
            secondIn.countDown();
            Monitor.exit(key);
        });
        assertFalse(secondIn.await(200, TimeUnit.MILLISECONDS));
        release.countDown();
        assertTrue(ownerOut.await(10, TimeUnit.SECONDS));
        assertTrue(secondIn.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void md5HashOverFiles() throws Exception {
        File abc = write("abc.txt", "abc");
        File empty = write("empty.txt", "");
        MD5Hash hash = new MD5Hash();
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(hashOf(hash, abc)));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", hex(hashOf(hash, empty)));
        assertArrayEquals(hashOf(hash, abc), hash.computeHash("abc".getBytes(StandardCharsets.US_ASCII)));
    }

    /** Wildcards match the whole name ignoring case; a regular expression matches anywhere. */
    @Test
    public void fileFilters() throws Exception {
        for (String name : Arrays.asList("a1.htmlform", "B2.HTMLFORM", "a1.htmlform.bak", "notes.txt", "x.txt")) {
            write(name, name);
        }
        assertEquals(new TreeSet<>(Arrays.asList("B2.HTMLFORM", "a1.htmlform")), names(new WildcardFileFilter("*.htmlform")));
        assertEquals(new TreeSet<>(Arrays.asList("x.txt")), names(new WildcardFileFilter("?.txt")));
        assertEquals(new TreeSet<>(Arrays.asList("a1.htmlform", "a1.htmlform.bak")), names(new RegularExpressionFileFilter("A\\d")));
        assertEquals(new TreeSet<>(Arrays.asList("notes.txt", "x.txt")), names(new RegularExpressionFileFilter("\\.txt$")));
    }

    /** Ids go to JSON as text and come back; a missing, null or empty value reads as Empty. */
    @Test
    public void uuidToAndFromJson() throws Exception {
        UUID id = UUID.fromString("6f1c2a10-0000-4000-8000-000000000001");
        JsonObject json = new JsonObject();
        json.put(UUIDUtility.convertToString(id), "Id");
        json.put(UUIDUtility.convertToString(null), "ParentId");
        json.put("", "OtherId");
        json.put(null, "NullId");
        assertEquals(id, UUIDUtility.fromJson(json, "Id"));
        assertEquals(UUIDUtility.Empty, UUIDUtility.fromJson(json, "ParentId"));
        assertEquals(UUIDUtility.Empty, UUIDUtility.fromJson(json, "OtherId"));
        assertEquals(UUIDUtility.Empty, UUIDUtility.fromJson(json, "NullId"));
        assertEquals(UUIDUtility.Empty, UUIDUtility.fromJson(json, "Missing"));
    }

    /** Each change reaches the listeners once, in order; setting the same flag again is no change. */
    @Test
    public void communicationStatusNotifiesEachChange() throws Exception {
        CommunicationStatus status = new CommunicationStatus();
        List<String> changes = new CopyOnWriteArrayList<>();
        PropertyChangedListener listener = e -> changes.add(e.getPropertyName());
        status.registerPropertyChangedListener(listener);
        status.setCurrentStatus("Connecting");
        status.setIsRetryPending(true);
        status.setIsRetryPending(true);
        c_2 now = new c_2();
        status.setConnectedAt(now);
        assertTrue(waitFor(() -> changes.size() == 3));
        assertEquals(Arrays.asList("CurrentStatus", "IsRetryPending", "ConnectedAt"), changes);
        assertEquals(now, status.getConnectedAt());
        status.unregisterPropertyChangedListener(listener);
        status.setIsRetryPending(false);
        Thread.sleep(100);
        assertEquals(3, changes.size());
        assertFalse(status.getIsRetryPending());

        long before = System.currentTimeMillis();
        ConnectionHistoryEntry entry = new ConnectionHistoryEntry("Connection lost");
        assertEquals("", entry.getErrorMessage());
        entry.setException(new IOException("Network is unreachable"));
        assertEquals("Network is unreachable", entry.getErrorMessage());
        assertEquals("Connection lost", entry.getEventName());
        assertTrue(entry.getEventTime().b() >= before && entry.getEventTime().b() <= System.currentTimeMillis());
    }

    private interface Body {
        void run() throws Exception;
    }

    private static void start(Body body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private TreeSet<String> names(java.io.FileFilter filter) {
        TreeSet<String> names = new TreeSet<>();
        for (File file : folder.getRoot().listFiles(filter)) {
            names.add(file.getName());
        }
        return names;
    }

    private static byte[] hashOf(MD5Hash hash, File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return hash.computeHash(in);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
