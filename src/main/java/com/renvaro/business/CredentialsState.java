package com.renvaro.business;

/**
 * State of the locally held credentials of the current user.
 */
public enum CredentialsState {
    /** Nothing is known yet (initial state). */
    Unknown,
    /** The credentials have been validated online. */
    Valid,
    /** Cached credentials are in use: offline, or the online refresh failed. */
    Local,
    /** There are no usable credentials, or the server rejected the token. */
    Invalid,
    /** There is no valid discovery or user configuration to log in with. */
    Missing
}
