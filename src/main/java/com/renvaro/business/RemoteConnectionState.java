/*
 * Every input (the active flag, a disruption, a client-management refusal, a log-out, the end of a
 * login, an Android network callback) first updates its fields under _lock and then calls
 * evaluate. evaluate asks Android for the network outside the lock, recomputes the single _state
 * and fires one event if the state changed. All mutable fields, the history list and the
 * CommunicationStatus timestamps are written only while _lock is held, and listener calls happen
 * after it is released. The first network query also registers a default-network callback, so
 * later network changes drive evaluate by themselves.
 */
package com.renvaro.business;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.auth.LoginFunctions;
import com.renvaro.common.EventListenerSupportBase;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Single state machine for the link to the remote services.
 * <p>
 * The idle state follows from what is known: Offline when the client is barred by client
 * management or no network is available, Disrupted after the comms scheduler reported repeated
 * errors, otherwise Connected. While a request runs the state is Active, and on leaving Active it
 * returns to the idle state. Connecting is entered at start, after a log-out and when a login
 * ends, and is left at the next evaluation. The network is checked again whenever Android reports a network change.
 * <p>
 * Listeners are told of state changes on the thread that made the change, never
 * while this object's lock is held. The constructor touches nothing but the login attempt
 * listeners (the comms scheduler registers with this object from its own constructor).
 */
public class RemoteConnectionState {
    private static final String TAG = "RemoteConnectionState";

    /**
     * Cap on _history; addHistory drops the oldest entries beyond it, so the 51st event evicts the
     * first one recorded.
     */
    private static final int MAX_HISTORY_ENTRIES = 50;

    private static RemoteConnectionState _instance;

    /**
     * Guards every mutable field below and _history; it is released before listeners run and
     * before Android is asked for the network.
     */
    private final Object _lock = new Object();
    private final ConnectionStatusListenerSupport _listenerSupport = new ConnectionStatusListenerSupport();
    /**
     * Handed out as is by getCommunicationStatus; this class writes its connected and lost times
     * only under _lock.
     */
    private final CommunicationStatus _communicationStatus = new CommunicationStatus();
    private final LinkedList<ConnectionHistoryEntry> _history = new LinkedList<>();

    /**
     * Starts as Connecting, so the first evaluate always moves it to an idle state and fires that
     * change.
     */
    private ConnectionStatus _state = ConnectionStatus.Connecting;
    private boolean _active;
    private boolean _disrupted;
    /**
     * Last network answer; refreshed only by an evaluate that starts while no request is active,
     * and used unchanged while one is.
     */
    private boolean _networkAvailable;
    /**
     * Non-null means the server refused this client; it forces Offline until
     * resetConnectionStateAfterLogOut clears it.
     */
    private UserLoginResult.ClientValidationResult _clientValidationResult;

    /**
     * Set by the first isNetworkAvailable call that reaches a ConnectivityManager; a non-null
     * value stops any further registration.
     */
    private ConnectivityManager.NetworkCallback _networkCallback;

    protected RemoteConnectionState() {
        // The end of a login, such as the renewal of an expired token for which the comms
        // scheduler holds its queue, passes through Connecting, so queued requests go on.
        LoginFunctions.registerLoginAttemptListener(inProgress -> {
            if (!inProgress) {
                passThroughConnecting();
            }
        });
    }

    /**
     * Lazily creates the one shared instance; the static lock keeps two threads from each building
     * one and each registering a login listener.
     */
    public static synchronized RemoteConnectionState getInstance() {
        if (_instance == null) {
            _instance = new RemoteConnectionState();
        }
        return _instance;
    }

    /**
     * The current state, brought up to date first unless a request is active.
     */
    public ConnectionStatus getConnectionState() {
        // evaluate may fire a change event on this thread before the state is read, and another
        // thread may change _state between the two steps.
        evaluate();
        synchronized (_lock) {
            return _state;
        }
    }

    public CommunicationStatus getCommunicationStatus() {
        return _communicationStatus;
    }

    /**
     * Recent connection events, oldest first.
     */
    public List<ConnectionHistoryEntry> getConnectionHistory() {
        synchronized (_lock) {
            // A snapshot: later events do not change the returned list, though the entries
            // themselves are the same objects.
            return new ArrayList<>(_history);
        }
    }

    /**
     * Enters Active while a request (or batch activity) runs; false returns to the idle state.
     */
    public void setConnectionIsActive(boolean active) {
        synchronized (_lock) {
            // Repeated calls with the same value return here, so nothing is re-evaluated and
            // Android is not asked again.
            if (_active == active) {
                return;
            }
            _active = active;
        }
        // true yields Active at once; false makes evaluate ask Android again and settle on
        // Offline, Disrupted or Connected.
        evaluate();
    }

    /**
     * Marks the connection disrupted after repeated request errors; requests are still attempted.
     */
    public void setDisrupted() {
        synchronized (_lock) {
            // Only the first report is recorded; later calls add no history and leave the lost
            // time alone until clearConnectionError.
            if (_disrupted) {
                return;
            }
            _disrupted = true;
            addHistory("Connection disrupted", null);
            // Stamped for each new disruption whether or not the state itself ends up changing.
            _communicationStatus.setConnectionLostAt(new DateTime());
        }
        evaluate();
    }

    /**
     * Clears a disruption once a request has succeeded again.
     */
    public void clearConnectionError() {
        synchronized (_lock) {
            // Returns early when not disrupted, so repeated calls add no history and do not
            // re-evaluate.
            if (!_disrupted) {
                return;
            }
            _disrupted = false;
            addHistory("Connection error cleared", null);
        }
        evaluate();
    }

    /**
     * Takes the client offline because the server refused it (client management), until the
     * next log-out. A null result is ignored.
     */
    public void setOfflineDueToClientManagement(UserLoginResult.ClientValidationResult result) {
        if (result == null) {
            return;
        }
        synchronized (_lock) {
            // A later refusal replaces the earlier result and adds another history entry; there is
            // no duplicate check.
            _clientValidationResult = result;
            addHistory("Offline due to client management: " + result.getMessage(), null);
        }
        // Logged outside the lock; evaluate then moves the idle state to Offline, while an active
        // request keeps Active until it ends.
        EventLog.addLogEntry(TAG, LogSeverity.Warning, "Client refused by client management: " + result.getMessage());
        evaluate();
    }

    /**
     * Forgets disruption and client management after the user logged out, passes through
     * Connecting and settles on the state the network allows.
     */
    public void resetConnectionStateAfterLogOut() {
        synchronized (_lock) {
            // Both are cleared together so the evaluate that follows decides on the network alone:
            // Connected if available, else Offline.
            _disrupted = false;
            _clientValidationResult = null;
            addHistory("Connection state reset after log-out", null);
        }
        passThroughConnecting();
    }

    /**
     * Passes through Connecting and settles on the state the network allows.
     */
    private void passThroughConnecting() {
        ConnectionStatus previous;
        boolean connecting = false;
        synchronized (_lock) {
            previous = _state;
            // An active request keeps the state Active; it settles when the request ends.
            if (!_active && previous != ConnectionStatus.Connecting) {
                _state = ConnectionStatus.Connecting;
                connecting = true;
            }
        }
        // Fired after the lock is released; evaluate then fires a second event, so a Connected
        // client sees Connected to Connecting and then Connecting to Connected. If the state was
        // already Connecting, as at start, only the settling event is fired.
        if (connecting) {
            fireChange(previous, ConnectionStatus.Connecting);
        }
        evaluate();
    }

    /**
     * Asks Android whether a connected network is available. Without an application context
     * nothing can be asked, and the answer is false.
     */
    public boolean isNetworkAvailable() {
        Context context = ApplicationBase.getGlobalContext();
        if (context == null) {
            // No context counts as no network, which makes evaluate choose Offline.
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Called on every query, but only the first registers, since registerNetworkCallback
        // returns once _networkCallback is set.
        registerNetworkCallback(manager);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void registerConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        _listenerSupport.registerListener(listener);
    }

    /**
     * Recomputes the state from what is known and tells listeners if it changed.
     */
    private void evaluate() {
        boolean active;
        boolean network;
        // First snapshot: only the active flag and the last network answer are needed before
        // asking Android.
        synchronized (_lock) {
            active = _active;
            network = _networkAvailable;
        }
        // The network is not asked while active: a request is running over it.
        if (!active) {
            // Asked with no lock held, since it is a system call and may register the network
            // callback.
            network = isNetworkAvailable();
        }

        ConnectionStatus previous;
        ConnectionStatus next;
        synchronized (_lock) {
            // A network change is recorded only when this pass actually asked Android.
            boolean networkChanged = !active && network != _networkAvailable;
            if (!active) {
                _networkAvailable = network;
            }
            previous = _state;
            // Reads _active again rather than the snapshot, so a request that started since the
            // first step still yields Active.
            if (_active) {
                next = ConnectionStatus.Active;
            } else if (_clientValidationResult != null || !_networkAvailable) {
                next = ConnectionStatus.Offline;
            } else if (_disrupted) {
                next = ConnectionStatus.Disrupted;
            } else {
                next = ConnectionStatus.Connected;
            }
            _state = next;

            if (networkChanged) {
                addHistory(_networkAvailable ? "Network available" : "Network lost", null);
            }
            // Compares enum declaration order: the connected time is stamped when the state moves
            // from a constant declared before Disrupted to Disrupted or one declared after it;
            // otherwise entering Offline stamps the lost time.
            if (previous != next && previous.ordinal() < ConnectionStatus.Disrupted.ordinal() && next.ordinal() >= ConnectionStatus.Disrupted.ordinal()) {
                _communicationStatus.setConnectedAt(new DateTime());
            } else if (previous != next && next == ConnectionStatus.Offline) {
                _communicationStatus.setConnectionLostAt(new DateTime());
            }
        }
        // One event per change, sent after the lock is released; an unchanged state sends nothing.
        if (previous != next) {
            fireChange(previous, next);
        }
    }

    private void fireChange(ConnectionStatus previous, ConnectionStatus next) {
        // Every change is also written to the event log with both states.
        EventLog.addLogEntry(TAG, LogSeverity.Information, "Connection state: " + previous + " -> " + next);
        _listenerSupport.fireEvent(new ConnectionStatusChangeEvent(this, previous, next));
    }

    /**
     * Re-evaluates when Android reports the default network appearing or going.
     */
    private void registerNetworkCallback(ConnectivityManager manager) {
        synchronized (_lock) {
            // Checked and set under _lock so two threads racing here register only one callback.
            if (_networkCallback != null) {
                return;
            }
            // Both callbacks re-run evaluate on the thread Android delivers them on, which
            // refreshes _networkAvailable unless a request is active.
            _networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    evaluate();
                }

                @Override
                public void onLost(Network network) {
                    evaluate();
                }
            };
        }
        manager.registerDefaultNetworkCallback(_networkCallback);
    }

    /**
     * Must be called with _lock held.
     */
    private void addHistory(String eventName, Throwable exception) {
        ConnectionHistoryEntry entry = new ConnectionHistoryEntry(eventName);
        entry.setException(exception);
        _history.add(entry);
        // Trims from the front so the list keeps the newest 50; with one add per call at most one
        // entry is removed.
        while (_history.size() > MAX_HISTORY_ENTRIES) {
            _history.removeFirst();
        }
    }

    /**
     * Told when the connection state changes.
     */
    public interface ConnectionStatusChangeListener {
        void onConnectionStateDescriptionChanged(ConnectionDescriptionChangeEvent event);

        void onConnectionStatusChanged(ConnectionStatusChangeEvent event);
    }

    /**
     * A change of connection state, with the state before and after.
     */
    public static class ConnectionStatusChangeEvent extends EventObject {
        private final ConnectionStatus _previousConnectionState;
        private final ConnectionStatus _newConnectionState;

        public ConnectionStatusChangeEvent(Object source, ConnectionStatus previousConnectionState, ConnectionStatus newConnectionState) {
            super(source);
            _previousConnectionState = previousConnectionState;
            _newConnectionState = newConnectionState;
        }

        public ConnectionStatus getPreviousConnectionState() {
            return _previousConnectionState;
        }

        public ConnectionStatus getNewConnectionState() {
            return _newConnectionState;
        }
    }

    /**
     * A new description of the connection state (the listener interface names it; none is sent).
     */
    public static class ConnectionDescriptionChangeEvent extends EventObject {
        public ConnectionDescriptionChangeEvent(Object source) {
            super(source);
        }
    }

    /**
     * Dispatches each status event to the listener's onConnectionStatusChanged method.
     */
    private static class ConnectionStatusListenerSupport extends EventListenerSupportBase<ConnectionStatusChangeListener, ConnectionStatusChangeEvent> {
        @Override
        public void fireEvent(ConnectionStatusChangeListener listener, ConnectionStatusChangeEvent eventObject) {
            listener.onConnectionStatusChanged(eventObject);
        }
    }
}
