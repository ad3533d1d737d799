/*
 * Holds the listeners of one start and remembers the last preparation state and whether readiness
 * has come. Listeners hear each change on the thread that reports it. A listener that registers
 * later hears the stored state on its own thread at registration.
 */
package com.renvaro.selfservice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relays preparation progress and readiness to the registered ApplicationReadyListeners.
 */
public class ApplicationReadyEventSupport {
    /**
     * Copy-on-write lets the preparation thread iterate while other threads register or
     * unregister, without locking and without ConcurrentModificationException.
     */
    private final List<ApplicationReadyListener> _listeners = new CopyOnWriteArrayList<>();
    private volatile String _state;
    private volatile boolean _ready;

    public void register(ApplicationReadyListener listener) {
        // A listener that is already present is not added twice, though it still gets the replay
        // below.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
        // A listener that comes late hears at once what the others already heard.
        if (_ready) {
            // Once ready, only readiness is replayed, not the last state.
            listener.onApplicationReady();
        } else if (_state != null) {
            listener.onApplicationPreparationStateChange(_state);
        }
    }

    public void unregister(ApplicationReadyListener listener) {
        _listeners.remove(listener);
    }

    public void applicationLoadingStateChange(String state) {
        _state = state;
        for (ApplicationReadyListener listener : _listeners) {
            listener.onApplicationPreparationStateChange(state);
        }
    }

    public void applicationReady() {
        _ready = true;
        for (ApplicationReadyListener listener : _listeners) {
            listener.onApplicationReady();
        }
    }
}
