package com.renvaro.common;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-key reentrant locks. Keys are never removed, so the map grows with each distinct key.
 */
public final class Monitor {
	private static HashMap<Object, ReentrantLock> _monitors = new HashMap<Object, ReentrantLock>();

	public static void enter(Object key) {
		ReentrantLock lock;
		// Only the map is guarded by the class lock: blocking in lock() while holding it would
		// keep the owner out of exit.
		synchronized (Monitor.class) {
			if (!_monitors.containsKey(key)) {
				_monitors.put(key, new ReentrantLock());
			}
			lock = _monitors.get(key);
		}
		lock.lock();
	}

	public synchronized static void exit(Object key) {
		if (_monitors.containsKey(key)) {
			_monitors.get(key).unlock();
		}
	}
}
