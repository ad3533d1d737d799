/*
 * Auto-reset wait handle built on one monitor object. A boolean signal and a destroyed flag are
 * read and written only under _lock. set() raises the signal and wakes one waiter. A waiter that
 * gets through clears the signal unless the event has been destroyed. destroy() makes every
 * waitOne call return at once, now and later.
 */
package com.renvaro.common;

import java.util.concurrent.TimeUnit;

/**
 * A gate that lets one waiter through per set(): set() opens it, and the first waiter to pass
 * closes it again. If nobody waits, it stays open until someone does. destroy() opens it for
 * good, releasing every waiter.
 */
public class AutoResetEvent {
    private final Object _lock = new Object();
    private boolean _signalled;
    private boolean _destroyed;

    public AutoResetEvent(boolean initiallySignalled) {
        _signalled = initiallySignalled;
    }

    public void set() {
        synchronized (_lock) {
            _signalled = true;
            // notify wakes a single waiter, which fits one pass per set(); notifyAll would wake
            // waiters that would only have to sleep again.
            _lock.notify();
        }
    }

    /**
     * Blocks until signalled (or destroyed).
     */
    public void waitOne() throws InterruptedException {
        synchronized (_lock) {
            // The loop re-checks after each wakeup, covering spurious wakeups and another waiter
            // taking the signal first.
            while (!_signalled && !_destroyed) {
                _lock.wait();
            }
            // After destroy the signal is left alone, because the destroyed flag already lets
            // everyone through.
            if (!_destroyed) {
                _signalled = false;
            }
        }
    }

    /**
     * Blocks until signalled (or destroyed) or until the timeout passes; false on timeout.
     */
    public boolean waitOne(long timeout, TimeUnit unit) throws InterruptedException {
        // The deadline is fixed before taking the lock, so time spent waiting for the lock counts
        // against the timeout.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (_lock) {
            while (!_signalled && !_destroyed) {
                // Recomputed each time round. For example, with a 2 s timeout and a wakeup after
                // 1.5 s in which another waiter took the signal, the next wait is about 0.5 s.
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(_lock, remaining);
            }
            if (!_destroyed) {
                _signalled = false;
            }
            // Also true when released by destroy rather than by set.
            return true;
        }
    }

    /**
     * Releases all current and later waiters.
     */
    public void destroy() {
        synchronized (_lock) {
            _destroyed = true;
            _lock.notifyAll();
        }
    }
}
