/*
 * Exercises CommsScheduler.Instance.send from the caller's side: a real ProcessRequestCommsRequest
 * against a StandInServer, plus Probe requests that record their runs, hold the slot until a latch
 * is released, or throw a chosen exception. Queue tests follow one pattern: startBlocker parks a
 * Probe in the current slot, queue sends more requests from background threads and waits for the
 * pending list to grow, then releasing the latch lets the scheduler drain in its own order. The
 * shared ran list and the senders threads are the state the assertions and tearDown read.
 */
package com.renvaro.business.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renvaro.StandIn;
import com.renvaro.business.ConnectionStatus;
import com.renvaro.business.RemoteConnectionState;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.SecurityTokenExpiredException;
import com.renvaro.services.ServiceFault;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.standin.StandInServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The comms scheduler as callers use it: CommsScheduler.Instance.send with the app's own
 * ProcessRequestCommsRequest against the stand-in server, and with small requests of the tests'
 * own for the queue and the handling of failures.
 */
@RunWith(RobolectricTestRunner.class)
public class CommsSchedulerTest {
    /**
     * Synchronized because Probe.doAction runs on other threads while the test thread polls and
     * compares this list; entries appear in the order the requests actually ran.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<>());
    /**
     * Sender threads in start order, so index 0 is always the blocker and later indexes follow the
     * queue calls; the abandoned-queue test relies on this to pick out one sender.
     */
    private final List<Thread> senders = new ArrayList<>();
    private StandInServer server;

    @After
    public void tearDown() throws Exception {
        // Each join is bounded at 10 seconds so a send still blocked in the scheduler cannot hang
        // the suite, and the server stops only after the senders are done.
        for (Thread t : senders) {
            t.join(10000);
        }
        if (server != null) {
            server.stop();
        }
    }

    /** A request of the test's own: records each run, may block until released, may throw. */
    private class Probe extends CommsRequest {
        /**
         * A null latch makes doAction return at once; a non-null one holds the request as the
         * current one until the test counts it down.
         */
        final CountDownLatch release;
        Exception failure;
        /**
         * Plain int, read by the tests only after send has returned or a wait has seen the run
         * recorded.
         */
        int tries;

        Probe(String name, int priority, CountDownLatch release) {
            super(name, CommsDirection.Request, priority);
            this.release = release;
        }

        /**
         * The name is recorded before the wait so startBlocker can tell the request is running
         * while it still blocks. An interrupt during the await becomes InterruptedIOException, the
         * one checked type doAction declares, and the 10 second timeout ends the wait if a test
         * never releases it.
         */
        @Override
        public void doAction() throws java.io.IOException {
            tries++;
            ran.add(getName());
            if (release != null) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
            }
            if (failure != null) {
                // The stored exception is thrown as the same object, which is why the tests can
                // check getException with assertSame.
                CommsSchedulerTest.<RuntimeException>sneakyThrow(failure);
            }
        }
    }

    /**
     * With E fixed to RuntimeException at the call site the compiler asks for no throws clause,
     * and the erased cast lets a checked ServiceFaultException leave doAction unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> void sneakyThrow(Exception e) throws E {
        throw (E) e;
    }

    private void sendInBackground(CommsRequest request) {
        // send blocks until the request is finished, so each queued request needs its own thread
        // while the test thread goes on.
        Thread t = new Thread(() -> CommsScheduler.Instance.send(request));
        senders.add(t);
        t.start();
    }

    /** Starts a request that runs until released and waits until it is the current one. */
    private CountDownLatch startBlocker() throws InterruptedException {
        CountDownLatch release = new CountDownLatch(1);
        // Priority 50; it outranks nothing queued later, it only has to hold the slot.
        Probe blocker = new Probe("blocker", 50, release);
        sendInBackground(blocker);
        // Waiting for both the recorded run and getCurrentRequest means later sends are queued
        // behind the blocker instead of racing it for the slot.
        assertTrue(StandIn.waitUntil(() -> ran.contains("blocker"), 5000));
        assertSame(blocker, CommsScheduler.Instance.getCurrentRequest());
        return release;
    }

    private void queue(CommsRequest request, int expectedPending) throws InterruptedException {
        sendInBackground(request);
        // The pending list excludes the current request: with the blocker running, the first
        // queued request makes the size 1. Waiting for each size fixes the arrival order before
        // the next send.
        assertTrue(StandIn.waitUntil(() -> CommsScheduler.Instance.getPendingList().size() == expectedPending, 5000));
    }

    private void signIn() throws Exception {
        server = StandIn.start();
        StandIn.signIn("alice", "Passw0rd!");
        // Sign-in completes asynchronously; credentials appearing within 15 seconds is the signal
        // that requests can be authenticated.
        assertTrue(StandIn.waitUntil(() -> NewAuthenticator.getInstance().getCurrentCredentials() != null, 15000));
    }

    @Test
    public void processRequestComesBackWithTheServersReply() throws Exception {
        signIn();
        ProcessRequestCommsRequest request = new ProcessRequestCommsRequest("Lookup", "job 4411");

        CommsScheduler.Instance.send(request);

        assertTrue(request.getSucceeded());
        assertNull(request.getException());
        // The reply is built from the signed-in user name and the argument with its characters in
        // reverse order.
        assertEquals("Lookup processed for alice: 1144 boj", request.getResult());
    }

    @Test
    public void unknownRequestEndsWithTheServersFaultUnretried() throws Exception {
        signIn();
        ProcessRequestCommsRequest request = new ProcessRequestCommsRequest("Payroll", "x");

        // A maximum of 2 retries is given, yet the fault ends the request after its first attempt.
        CommsScheduler.Instance.send(request, 2);

        // One attempt, raising the priority by one (from 90).
        assertEquals(91, request.getPriority());
        assertFalse(request.getSucceeded() || request.getCanRetry());
        // The server's fault reaches the caller intact as a ServiceFaultException with its error
        // code.
        assertEquals(55001, ((ServiceFaultException) request.getException()).getFault().getErrorCode());
        assertNull(request.getResult());
    }

    @Test
    public void expiredTokenIsRenewedAndTheQueueGoesOn() throws Exception {
        signIn();
        CountDownLatch release = startBlocker();
        ProcessRequestCommsRequest expired = new ProcessRequestCommsRequest("Lookup", "a");
        ProcessRequestCommsRequest next = new ProcessRequestCommsRequest("Lookup", "b");
        queue(expired, 1);
        queue(next, 2);
        // The token is replaced only once both requests are queued and the blocker holds the slot,
        // so neither has run with the valid token.
        NewAuthenticator.getInstance().getCurrentCredentials().updateTokenManually("expired");

        release.countDown();

        // next succeeding after expired failed shows the failure did not stop the queue and a
        // working token was in use again.
        assertTrue(StandIn.waitUntil(next::getSucceeded, 20000));
        assertTrue(expired.getException() instanceof SecurityTokenExpiredException);
        assertEquals("Lookup processed for alice: b", next.getResult());
    }

    @Test
    public void queuedRequestsRunInPriorityOrder() throws Exception {
        CountDownLatch release = startBlocker();
        Probe low = new Probe("low", 10, null);
        Probe high = new Probe("high", 90, null);
        Probe middle = new Probe("middle", 40, null);
        Probe middle2 = new Probe("middle2", 40, null);
        queue(low, 1);
        queue(high, 2);
        queue(middle, 3);
        queue(middle2, 4);

        release.countDown();

        assertTrue(StandIn.waitUntil(() -> ran.size() == 5, 10000));
        // high (90) runs before middle and middle2 (both 40), which keep their arrival order, and
        // low (10) comes last; the blocker is first only because it already held the slot.
        assertEquals(List.of("blocker", "high", "middle", "middle2", "low"), ran);
        assertTrue(low.getSucceeded() && high.getSucceeded() && middle.getSucceeded() && middle2.getSucceeded());
    }

    @Test
    public void cancelAllCancelsTheQueuedRequests() throws Exception {
        CountDownLatch release = startBlocker();
        Probe first = new Probe("first", 10, null);
        Probe second = new Probe("second", 20, null);
        queue(first, 1);
        queue(second, 2);

        CommsScheduler.Instance.cancelAll();
        assertTrue(StandIn.waitUntil(() -> CommsScheduler.Instance.getPendingList().isEmpty(), 5000));
        // Released only after the pending list is empty, so the queued probes never get the chance
        // to run.
        release.countDown();

        assertTrue(StandIn.waitUntil(() -> CommsScheduler.Instance.getCurrentRequest() == null, 5000));
        assertEquals(List.of("blocker"), ran);
        assertTrue(first.getCancelled() && second.getCancelled());
        assertFalse(first.getSucceeded() || second.getSucceeded());
        // The scheduler takes new requests again.
        Probe after = new Probe("after", 10, null);
        CommsScheduler.Instance.send(after);
        assertTrue(after.getSucceeded());
    }

    /** A queued request cancelled as it is handed the slot, or whose sender is interrupted, lets the queue go on. */
    @Test
    public void abandonedQueuedRequestsLeaveTheQueueMoving() throws Exception {
        CountDownLatch release = startBlocker();
        // Cancelling inside getCancelled, at the moment the scheduler is reading it with this
        // probe as current, reproduces a cancel that lands during the hand-off.
        Probe handedOff = new Probe("handed off", 30, null) {
            @Override
            public boolean getCancelled() {
                // The user cancels just as the request becomes the current one.
                if (CommsScheduler.Instance.getCurrentRequest() == this) {
                    cancel();
                }
                return super.getCancelled();
            }
        };
        Probe interrupted = new Probe("interrupted", 20, null);
        Probe last = new Probe("last", 10, null);
        queue(handedOff, 1);
        queue(interrupted, 2);
        queue(last, 3);
        // Index 2 because the blocker's and handedOff's senders were started first.
        Thread interruptedSender = senders.get(2);
        // WAITING shows the sender thread is parked inside send with its request still pending.
        assertTrue(StandIn.waitUntil(() -> interruptedSender.getState() == Thread.State.WAITING, 5000));

        interruptedSender.interrupt();
        // Interrupting that sender removes its request from the queue: 3 pending become 2.
        assertTrue(StandIn.waitUntil(() -> CommsScheduler.Instance.getPendingList().size() == 2, 5000));
        release.countDown();

        assertTrue(StandIn.waitUntil(last::getSucceeded, 5000));
        // handedOff took the slot after the blocker but never ran, and interrupted was never
        // handed the slot, so only last runs after the blocker.
        assertEquals(List.of("blocker", "last"), ran);
        assertTrue(handedOff.getCancelled() && interrupted.getCancelled());
    }

    @Test
    public void threeErrorsInARowSetTheConnectionDisruptedUntilASuccess() throws Exception {
        signIn();
        // One successful send while the server is up starts the error count from zero.
        CommsScheduler.Instance.send(new ProcessRequestCommsRequest("Lookup", "up"));
        server.stop();
        server = null;

        ProcessRequestCommsRequest unreachable = null;
        for (int i = 0; i < 3; i++) {
            // Checked before each send, so the first two failures leave the state alone and only
            // the third changes it.
            assertTrue(RemoteConnectionState.getInstance().getConnectionState() != ConnectionStatus.Disrupted);
            unreachable = new ProcessRequestCommsRequest("Lookup", "x");
            CommsScheduler.Instance.send(unreachable);
        }

        assertTrue(unreachable.getException() instanceof ServiceUnavailableException);
        assertTrue(unreachable.getCanRetry());
        assertEquals(ConnectionStatus.Disrupted, RemoteConnectionState.getInstance().getConnectionState());

        // A Probe needs no server, so this success is possible with the server down and is what
        // restores Connected.
        Probe success = new Probe("success", 10, null);
        CommsScheduler.Instance.send(success);
        assertTrue(success.getSucceeded());
        assertEquals(ConnectionStatus.Connected, RemoteConnectionState.getInstance().getConnectionState());
    }

    /** Which failures are retried by send(request, max), and which end the request at once. */
    @Test
    public void faultCodesAreRetriedOnlyWhenRetryable() throws Exception {
        // Both fault codes are treated as retryable.
        for (int code : new int[]{50006, 54020}) {
            Probe busy = new Probe("busy", 10, null);
            busy.failure = new ServiceFaultException(new ServiceFault(code, "try later"));
            CommsScheduler.Instance.send(busy, 1);
            // With a maximum of 1, the request is attempted three times before it ends with the
            // last fault.
            assertEquals(3, busy.tries);
            assertTrue(busy.getCanRetry());
            assertSame(busy.failure, busy.getException());
        }

        Probe unknown = new Probe("unknown message", 10, null);
        unknown.failure = new ServiceFaultException(new ServiceFault(58001, "Unknown message"));
        CommsScheduler.Instance.send(unknown, 3);
        // Given a maximum of 3, code 58001 still ends after one try with no retry allowed.
        assertEquals(1, unknown.tries);
        assertFalse(unknown.getCanRetry() || unknown.getSucceeded());
        assertSame(unknown.failure, unknown.getException());

        // A service the environment lacks is retryable but not a connection error.
        Probe missing = new Probe("missing", 10, null);
        missing.failure = new RequestedServiceNotAvailableException("no such service");
        CommsScheduler.Instance.send(missing, 0);
        // With a maximum of 0 the request still runs twice.
        assertEquals(2, missing.tries);
        assertSame(missing.failure, missing.getException());

        // An authentication failure ends the request with its fault, is not retried, and the
        // authenticator tells the user that the session has ended.
        Probe refused = new Probe("refused", 10, null);
        refused.failure = new ServiceFaultException(new ServiceFault(54001, "Unknown user or bad password"));
        CommsScheduler.Instance.send(refused, 3);
        // Code 54001 is not retried even with a maximum of 3.
        assertEquals(1, refused.tries);
        assertFalse(refused.getSucceeded());
        assertSame(refused.failure, refused.getException());
        assertTrue(StandIn.waitUntil(() -> StandIn.notification(NewAuthenticator.NOTIFICATION_ID_SESSION_EXPIRY) != null, 5000));
    }
}
