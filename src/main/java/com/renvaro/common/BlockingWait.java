/*
 * One retry pause whose length comes from the SteppedRetryStrategy at the moment doWait is called.
 * It waits on a private monitor until the deadline or until close() sets the closed flag. Closing
 * is permanent, so every later doWait returns at once.
 */
package com.renvaro.common;

/**
 * Blocks the calling thread for the strategy's current wait time. close() releases it early. An
 * interrupt ends the wait and leaves the thread's interrupt flag set.
 */
public class BlockingWait implements IWait {
    private final SteppedRetryStrategy _strategy;
    private final Object _lock = new Object();
    private boolean _closed;

    public BlockingWait(SteppedRetryStrategy strategy) {
        Guard.argumentNotNull(strategy, "strategy");
        _strategy = strategy;
    }

    @Override
    public SteppedRetryStrategy getStrategy() {
        return _strategy;
    }

    @Override
    public void doWait() {
        // The strategy's value is multiplied by 1000 and used as milliseconds; a wait time of 5
        // gives a deadline 5000 ms ahead.
        long deadline = System.currentTimeMillis() + _strategy.getCurrentWaitTime() * 1000L;
        synchronized (_lock) {
            long remaining;
            // The remaining time is recomputed after every wakeup, so spurious wakeups do not
            // stretch the pause.
            while (!_closed && (remaining = deadline - System.currentTimeMillis()) > 0) {
                try {
                    _lock.wait(remaining);
                } catch (InterruptedException e) {
                    // The flag is restored before returning, so callers can still see the
                    // interrupt.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public void close() {
        synchronized (_lock) {
            _closed = true;
            _lock.notifyAll();
        }
    }
}
