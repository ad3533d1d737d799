/*
 * Contract for a pause that can be closed and whose length the SteppedRetryStrategy from
 * getStrategy decides.
 */
package com.renvaro.common;

/**
 * A wait between retries whose length comes from a retry strategy.
 */
public interface IWait {
    SteppedRetryStrategy getStrategy();

    /**
     * Waits for the strategy's current wait time, or less if the wait is closed.
     */
    void doWait();

    /**
     * Ends any wait in progress; later waits return at once.
     */
    void close();
}
