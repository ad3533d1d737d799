package com.renvaro.business;

/**
 * State of the link to the remote services, declared in order of increasing quality: callers
 * compare ordinals, so a state serves every purpose that any lower state serves.
 */
public enum ConnectionStatus {
    /**
     * No network, or the server has barred this client (client management).
     */
    Offline,
    /**
     * The link is being (re)established, e.g. at start or after a log-out.
     */
    Connecting,
    /**
     * Requests are still attempted, but several in a row have failed.
     */
    Disrupted,
    /**
     * The network is available and the last requests succeeded.
     */
    Connected,
    /**
     * A request, or batch activity, is in progress.
     */
    Active
}
