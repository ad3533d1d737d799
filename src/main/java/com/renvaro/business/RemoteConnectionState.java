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

import i8.c_2;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Single state machine for the link to the remote services.
 * <p>
 * The idle state follows from what is known: Offline when the client is barred by client
 * management or no network is available, Disrupted after the comms scheduler reported repeated
 * errors, otherwise Connected. While a request runs the state is Active, and on leaving Active it
 * returns to the idle state. Connecting is entered at start, after a log-out and when a login
 * ends, and is left at the next evaluation. While offline for lack of network, the network is checked again on a
 * stepped schedule and whenever Android reports a network change.
 * <p>
 * Listeners are told of state and description changes on the thread that made the change, never
 * while this object's lock is held. The constructor touches nothing but the login attempt
 * listeners (the comms scheduler registers with this object from its own constructor).
 */
public class RemoteConnectionState {
    private static final String TAG = "RemoteConnectionState";

    /**
     * Seconds between network checks while offline; the last step repeats.
     */
    private static final int[] RETRY_STEPS_SECONDS = {10, 30, 30, 60, 60, 180};

    private static final int MAX_HISTORY_ENTRIES = 50;

    private static RemoteConnectionState _instance;

    private final Object _lock = new Object();
    private final ConnectionStatusListenerSupport _listenerSupport = new ConnectionStatusListenerSupport();
    private final CommunicationStatus _communicationStatus = new CommunicationStatus();
    private final LinkedList<ConnectionHistoryEntry> _history = new LinkedList<>();

    private ConnectionStatus _state = ConnectionStatus.Connecting;
    private String _description;
    private boolean _active;
    private boolean _disrupted;
    private boolean _networkAvailable;
    private UserLoginResult.ClientValidationResult _clientValidationResult;

    private ScheduledExecutorService _retryExecutor;
    private ScheduledFuture<?> _pendingRetry;
    private int _retryStep;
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
            return new ArrayList<>(_history);
        }
    }

    /**
     * Enters Active while a request (or batch activity) runs; false returns to the idle state.
     */
    public void setConnectionIsActive(boolean active) {
        synchronized (_lock) {
            if (_active == active) {
                return;
            }
            _active = active;
        }
        evaluate();
    }

    /**
     * Marks the connection disrupted after repeated request errors; requests are still attempted.
     */
    public void setDisrupted() {
        synchronized (_lock) {
            if (_disrupted) {
                return;
            }
            _disrupted = true;
            addHistory("Connection disrupted", null);
            _communicationStatus.setConnectionLostAt(new c_2());
        }
        evaluate();
    }

    /**
     * Clears a disruption once a request has succeeded again.
     */
    public void clearConnectionError() {
        synchronized (_lock) {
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
            _clientValidationResult = result;
            addHistory("Offline due to client management: " + result.getMessage(), null);
        }
        EventLog.addLogEntry(TAG, LogSeverity.Warning, "Client refused by client management: " + result.getMessage());
        evaluate();
    }

    /**
     * Forgets disruption and client management after the user logged out, passes through
     * Connecting and settles on the state the network allows.
     */
    public void resetConnectionStateAfterLogOut() {
        synchronized (_lock) {
            _disrupted = false;
            _clientValidationResult = null;
            _retryStep = 0;
            addHistory("Connection state reset after log-out", null);
        }
        passThroughConnecting();
    }

    /**
     * Passes through Connecting and settles on the state the network allows.
     */
    private void passThroughConnecting() {
        ConnectionStatus previous;
        String description = null;
        synchronized (_lock) {
            previous = _state;
            // An active request keeps the state Active; it settles when the request ends.
            if (!_active && previous != ConnectionStatus.Connecting) {
                _state = ConnectionStatus.Connecting;
                description = describe(ConnectionStatus.Connecting);
                _description = description;
                _communicationStatus.setCurrentStatus(description);
            }
        }
        if (description != null) {
            fireChanges(previous, ConnectionStatus.Connecting, description);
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
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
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
        synchronized (_lock) {
            active = _active;
            network = _networkAvailable;
        }
        // The network is not asked while active: a request is running over it.
        if (!active) {
            network = isNetworkAvailable();
        }

        ConnectionStatus previous;
        ConnectionStatus next;
        String description;
        boolean scheduleRetry = false;
        synchronized (_lock) {
            boolean networkChanged = !active && network != _networkAvailable;
            if (!active) {
                _networkAvailable = network;
            }
            previous = _state;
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
            description = describe(next);
            boolean descriptionChanged = !description.equals(_description);
            _description = description;

            if (networkChanged) {
                addHistory(_networkAvailable ? "Network available" : "Network lost", null);
            }
            if (next == ConnectionStatus.Offline && _clientValidationResult == null) {
                scheduleRetry = true;
            } else if (next != ConnectionStatus.Offline) {
                cancelRetry();
            }
            if (previous != next && previous.ordinal() < ConnectionStatus.Disrupted.ordinal() && next.ordinal() >= ConnectionStatus.Disrupted.ordinal()) {
                _communicationStatus.setConnectedAt(new c_2());
            } else if (previous != next && next == ConnectionStatus.Offline) {
                _communicationStatus.setConnectionLostAt(new c_2());
            }
            if (descriptionChanged) {
                _communicationStatus.setCurrentStatus(description);
            }
            if (previous == next && !descriptionChanged) {
                description = null;
            }
        }
        if (scheduleRetry) {
            scheduleRetry();
        }
        if (previous != next || description != null) {
            fireChanges(previous, next, description);
        }
    }

    private void fireChanges(ConnectionStatus previous, ConnectionStatus next, String description) {
        if (previous != next) {
            EventLog.addLogEntry(TAG, LogSeverity.Information, "Connection state: " + previous + " -> " + next);
            _listenerSupport.fireEvent(new ConnectionStatusChangeEvent(this, previous, next));
        }
        if (description != null) {
            _listenerSupport.fireEvent(new ConnectionDescriptionChangeEvent(this, next, description));
        }
    }

    /**
     * Plans the next network check while offline, unless one is already planned.
     */
    private void scheduleRetry() {
        synchronized (_lock) {
            if (_pendingRetry != null && !_pendingRetry.isDone()) {
                return;
            }
            if (_retryExecutor == null) {
                _retryExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, TAG);
                    thread.setDaemon(true);
                    return thread;
                });
            }
            int delay = RETRY_STEPS_SECONDS[Math.min(_retryStep, RETRY_STEPS_SECONDS.length - 1)];
            _retryStep++;
            _communicationStatus.setIsRetryPending(true);
            _communicationStatus.setNextRetryAt(new c_2(System.currentTimeMillis() + delay * 1000L));
            _pendingRetry = _retryExecutor.schedule(() -> {
                synchronized (_lock) {
                    _pendingRetry = null;
                    _communicationStatus.setLastRetryAt(new c_2());
                    _communicationStatus.setIsRetryPending(false);
                }
                evaluate();
            }, delay, TimeUnit.SECONDS);
        }
    }

    /**
     * Must be called with _lock held.
     */
    private void cancelRetry() {
        if (_pendingRetry != null) {
            _pendingRetry.cancel(false);
            _pendingRetry = null;
        }
        _retryStep = 0;
        _communicationStatus.setIsRetryPending(false);
        _communicationStatus.setNextRetryAt(null);
    }

    /**
     * Re-evaluates when Android reports the default network appearing or going.
     */
    private void registerNetworkCallback(ConnectivityManager manager) {
        synchronized (_lock) {
            if (_networkCallback != null) {
                return;
            }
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
        try {
            manager.registerDefaultNetworkCallback(_networkCallback);
        } catch (RuntimeException e) {
            // Without the callback the stepped checks still notice network changes.
            EventLog.logException(TAG, LogSeverity.Warning, e, "Unable to watch network changes");
        }
    }

    /**
     * Must be called with _lock held.
     */
    private void addHistory(String eventName, Throwable exception) {
        ConnectionHistoryEntry entry = new ConnectionHistoryEntry(eventName);
        entry.setException(exception);
        _history.add(entry);
        while (_history.size() > MAX_HISTORY_ENTRIES) {
            _history.removeFirst();
        }
    }

    /**
     * Must be called with _lock held (reads the client validation result).
     */
    private String describe(ConnectionStatus state) {
        Context context = ApplicationBase.getGlobalContext();
        if (context == null) {
            return state.name();
        }
        switch (state) {
            case Offline:
                if (_clientValidationResult != null) {
                    String message = _clientValidationResult.getMessage();
                    return message == null || message.isEmpty()
                            ? context.getString(R.string.business_connection_offline)
                            : context.getString(R.string.business_connection_client_management, message);
                }
                return context.getString(R.string.business_connection_no_network);
            case Connecting:
                return context.getString(R.string.business_connection_connecting);
            case Disrupted:
                return context.getString(R.string.business_connection_disrupted);
            case Connected:
                return context.getString(R.string.business_connection_connected);
            case Active:
                return context.getString(R.string.business_connection_active);
            default:
                return state.name();
        }
    }

    /**
     * Told when the connection state or its description changes.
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
     * A new description of the connection state for the user.
     */
    public static class ConnectionDescriptionChangeEvent extends EventObject {
        private final ConnectionStatus _connectionState;
        private final String _description;

        public ConnectionDescriptionChangeEvent(Object source, ConnectionStatus connectionState, String description) {
            super(source);
            _connectionState = connectionState;
            _description = description;
        }

        public ConnectionStatus getConnectionState() {
            return _connectionState;
        }

        public String getDescription() {
            return _description;
        }
    }

    private static class ConnectionStatusListenerSupport extends EventListenerSupportBase<ConnectionStatusChangeListener, EventObject> {
        @Override
        public void fireEvent(ConnectionStatusChangeListener listener, EventObject eventObject) {
            // One failing listener must not keep the others uninformed or break the caller.
            try {
                if (eventObject instanceof ConnectionStatusChangeEvent) {
                    listener.onConnectionStatusChanged((ConnectionStatusChangeEvent) eventObject);
                } else if (eventObject instanceof ConnectionDescriptionChangeEvent) {
                    listener.onConnectionStateDescriptionChanged((ConnectionDescriptionChangeEvent) eventObject);
                }
            } catch (RuntimeException e) {
                EventLog.logException(TAG, LogSeverity.Error, e, "Connection state listener failed");
            }
        }
    }
}
