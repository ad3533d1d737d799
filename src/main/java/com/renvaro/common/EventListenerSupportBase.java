/*
 * Generic listener registry with synchronous and ordered asynchronous delivery. Listeners sit in a
 * copy-on-write list, and each fire takes a snapshot of it. fireEventAsync puts one delivery per
 * event into a per-instance queue, and a single drain task on a shared pool runs them in order. A
 * _draining flag, guarded by the queue's lock, keeps a second drain from starting while one is
 * queued or running. A listener's runtime exception during async delivery is logged and ends only
 * that event's delivery.
 */
package com.renvaro.common;

import com.renvaro.utilities.EventLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps a list of listeners and delivers events to them, on the caller's thread (fireEvent) or
 * on a background thread (fireEventAsync). Subclasses say how one listener receives an event.
 */
public abstract class EventListenerSupportBase<L, E> {
    /**
     * One pool shared by every support object. Its daemon threads do not keep the process alive,
     * and idle threads are reused.
     */
    private static final ExecutorService _asyncExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "EventListenerSupport");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Copy-on-write, so listeners can register or unregister while events are being delivered.
     */
    private final List<L> _listeners = new CopyOnWriteArrayList<>();
    /** Async deliveries waiting, run one at a time so events arrive in the order fired. */
    private final ArrayDeque<Runnable> _pending = new ArrayDeque<>();
    /**
     * True from the moment a drain is scheduled until it finds the queue empty. Read and written
     * only under _pending's lock.
     */
    private boolean _draining;

    /**
     * Delivers the event to one listener.
     */
    public abstract void fireEvent(L listener, E eventObject);

    /**
     * Adds the listener unless it is already registered.
     */
    public void registerListener(L listener) {
        // Null and duplicate listeners are ignored, so each listener gets an event at most once
        // per fire.
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void unregisterListener(L listener) {
        _listeners.remove(listener);
    }

    public boolean hasListeners() {
        return !_listeners.isEmpty();
    }

    /**
     * Delivers the event to every listener registered now, in registration order.
     */
    public void fireEvent(E eventObject) {
        // Uses a snapshot, so listeners added during delivery wait for the next event. A listener
        // that throws stops delivery to those after it.
        for (L listener : new ArrayList<>(_listeners)) {
            fireEvent(listener, eventObject);
        }
    }

    /**
     * Delivers the event to every listener registered now, on a background thread. Events fired
     * through one support object are delivered in the order they were fired.
     */
    public void fireEventAsync(E eventObject) {
        // The snapshot is taken when the event is fired, not when it is delivered.
        final List<L> listeners = new ArrayList<>(_listeners);
        // With no listeners, nothing is queued and no thread is used.
        if (listeners.isEmpty()) {
            return;
        }
        synchronized (_pending) {
            _pending.add(() -> {
                for (L listener : listeners) {
                    fireEvent(listener, eventObject);
                }
            });
            // A drain is already pending or running and will pick up this delivery, which keeps
            // the firing order.
            if (_draining) {
                return;
            }
            _draining = true;
        }
        // Scheduled outside the lock, so firing threads do not block on the executor.
        _asyncExecutor.execute(this::drainPending);
    }

    private void drainPending() {
        while (true) {
            Runnable next;
            synchronized (_pending) {
                next = _pending.poll();
                if (next == null) {
                    // The flag is cleared under the same lock that adds work. A delivery added
                    // afterwards therefore starts a new drain, and none is left stranded.
                    _draining = false;
                    return;
                }
            }
            try {
                next.run();
            } catch (RuntimeException e) {
                EventLog.logException(e, "Event listener failed");
            }
        }
    }
}
