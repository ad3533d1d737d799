/*
 * Exercises small concurrency and file helpers from the common package under JUnit with the
 * Robolectric runner. The threaded tests start daemon workers through start and coordinate them
 * with CountDownLatch timeouts. A worker that blocks or fails therefore shows up as an assertion
 * failing after its wait, not as a hung run. The file test writes its files into the per-test
 * temporary folder and compares the names a filter accepts as a sorted set. The JSON test
 * round-trips ids through a JSONObject.
 */
package com.renvaro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * A fresh directory for each test, removed after it, so filter results see only that test's
     * files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A manual event lets every waiter through until reset. */
    @Test
    public void manualResetEventAcrossThreads() throws Exception {
        ManualResetEvent event = new ManualResetEvent(false);
        // Counts the waiters that got through; both must pass for the later await to succeed.
        CountDownLatch passed = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            start(() -> {
                if (event.waitOne(10, TimeUnit.SECONDS)) {
                    passed.countDown();
                }
            });
        }
        // Before set, neither waiter may get through, so the latch must still be open after 100
        // ms.
        assertFalse(passed.await(100, TimeUnit.MILLISECONDS));
        event.set();
        assertTrue(passed.await(10, TimeUnit.SECONDS));
        // The event stays signalled after releasing the waiters, so a further wait returns at
        // once.
        assertTrue(event.waitOne(1, TimeUnit.MILLISECONDS));
        event.reset();
        assertFalse(event.isSignalled());
        // After reset, a wait runs out its timeout and reports false.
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
        // The second thread is blocked in enter while the first holds the key; 200 ms without its
        // signal shows that.
        assertFalse(secondIn.await(200, TimeUnit.MILLISECONDS));
        release.countDown();
        assertTrue(ownerOut.await(10, TimeUnit.SECONDS));
        assertTrue(secondIn.await(10, TimeUnit.SECONDS));
    }

    /** A regular expression matches anywhere in the name. */
    @Test
    public void fileFilters() throws Exception {
        for (String name : Arrays.asList("a1.htmlform", "B2.HTMLFORM", "a1.htmlform.bak", "notes.txt", "x.txt")) {
            write(name, name);
        }
        // "A\\d" selects both lowercase a1 names, so matching ignores case. It also takes the .bak
        // file, so it searches within the name rather than matching the whole of it. B2.HTMLFORM
        // has no A followed by a digit.
        assertEquals(new TreeSet<>(Arrays.asList("a1.htmlform", "a1.htmlform.bak")), names(new RegularExpressionFileFilter("A\\d")));
        assertEquals(new TreeSet<>(Arrays.asList("notes.txt", "x.txt")), names(new RegularExpressionFileFilter("\\.txt$")));
    }

    /** Ids go to JSON as text and come back; no id reads as Empty. */
    @Test
    public void uuidToAndFromJson() throws Exception {
        UUID id = UUID.fromString("6f1c2a10-0000-4000-8000-000000000001");
        JSONObject json = new JSONObject();
        json.put("Id", UUIDUtility.convertToString(id));
        json.put("ParentId", UUIDUtility.convertToString(null));
        assertEquals(id, UUIDUtility.fromJson(json, "Id"));
        // Whatever text convertToString gives for a null id, fromJson reads back as Empty.
        assertEquals(UUIDUtility.Empty, UUIDUtility.fromJson(json, "ParentId"));
    }

    private interface Body {
        void run() throws Exception;
    }

    private static void start(Body body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                // A failure here ends only the worker thread; the test notices it through the
                // latch the body never counted down.
                throw new RuntimeException(e);
            }
        });
        // Daemon, so a worker still blocked after a failed assertion cannot keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private TreeSet<String> names(java.io.FileFilter filter) {
        // Sorted, so the comparison does not depend on the order listFiles returns.
        TreeSet<String> names = new TreeSet<>();
        for (File file : folder.getRoot().listFiles(filter)) {
            names.add(file.getName());
        }
        return names;
    }
}
