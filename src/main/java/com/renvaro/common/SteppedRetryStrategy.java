/*
 * Turns a step definition into a growing series of retry waits, counting attempts across
 * getNextWaitTime calls until reset. The constructor parses and checks every step once. Each later
 * call walks the steps from the start to find the one that the current attempt falls in.
 */
package com.renvaro.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Retry waits that grow in steps. The definition lists "count:seconds" steps separated by '|':
 * "1:10|3:30|6:60" waits 10 seconds once, then 30 seconds three times, then 60 seconds six times;
 * after the last step every wait is the maximum wait. No wait exceeds the maximum.
 */
public class SteppedRetryStrategy {
    /**
     * Each entry is {count, seconds}, in definition order.
     */
    private final List<int[]> _steps = new ArrayList<>();
    private final int _maxWaitSeconds;
    private int _attempt;
    private int _currentWaitTime;

    /**
     * @throws IllegalArgumentException when a step is not "count:seconds" with non-negative numbers
     */
    public SteppedRetryStrategy(String stepsDefinition, int maxWaitSeconds) {
        _maxWaitSeconds = maxWaitSeconds;
        if (stepsDefinition != null && !stepsDefinition.trim().isEmpty()) {
            // A trailing '|' adds nothing, since split drops trailing empty strings, but an empty
            // step between two bars fails the length check.
            for (String step : stepsDefinition.split("\\|")) {
                String[] parts = step.trim().split(":");
                // Rejects "5" and "1:10:5".
                if (parts.length != 2) {
                    throw new IllegalArgumentException("Invalid retry step '" + step + "'");
                }
                int count;
                int seconds;
                try {
                    count = Integer.parseInt(parts[0].trim());
                    seconds = Integer.parseInt(parts[1].trim());
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid retry step '" + step + "'", e);
                }
                if (count < 0 || seconds < 0) {
                    throw new IllegalArgumentException("Invalid retry step '" + step + "'");
                }
                _steps.add(new int[]{count, seconds});
            }
        }
    }

    /**
     * Moves to the next attempt and returns its wait in seconds.
     */
    public synchronized int getNextWaitTime() {
        // Example with "1:10|3:30|6:60": attempt 0 lies in the first step and waits 10. Attempt 4
        // leaves 3 after the first step, which is not below 3, so it drops to 0 in the third step
        // and waits 60. Attempt 10 runs past every step and takes the maximum. A step with count 0
        // is never chosen.
        int remaining = _attempt;
        int wait = _maxWaitSeconds;
        for (int[] step : _steps) {
            if (remaining < step[0]) {
                wait = step[1];
                break;
            }
            remaining -= step[0];
        }
        _attempt++;
        // The cap also applies to step waits: a step of 90 seconds with a maximum of 60 gives 60.
        _currentWaitTime = Math.min(wait, _maxWaitSeconds);
        return _currentWaitTime;
    }

    /**
     * The wait, in seconds, that the last getNextWaitTime returned (0 before the first).
     */
    public synchronized int getCurrentWaitTime() {
        return _currentWaitTime;
    }

    /**
     * Starts again from the first step.
     */
    public synchronized void reset() {
        _attempt = 0;
        _currentWaitTime = 0;
    }
}
