/*
 * Gives a resettable signal built on CountDownLatch. Calling set opens the latch and releases
 * every waiter, and it stays open. Calling reset swaps in a fresh closed latch, and waitOne blocks
 * until the current latch opens.
 */
package com.renvaro.common;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ManualResetEvent {

	private volatile CountDownLatch event;
	private final Integer mutex = -1;

	public void waitOne() throws InterruptedException {
		event.await();
	}

	public boolean waitOne(int timeout, TimeUnit timeUnit)
			throws InterruptedException {
		return event.await(timeout, timeUnit);
	}

	public ManualResetEvent(boolean initiallySignalled) {
		if (initiallySignalled) {
			event = new CountDownLatch(0);
		} else {
			event = new CountDownLatch(1);
		}
	}

	public boolean isSignalled() {
		return (event.getCount() == 0);
	}

	public void reset() {
		synchronized (mutex) {
			if (event.getCount() == 0) {
				// Only an opened latch is replaced, so threads already waiting on a closed latch
				// keep waiting on that same latch.
				event = new CountDownLatch(1);
			}
		}
	}

	public void set() {
		event.countDown();
	}
}
