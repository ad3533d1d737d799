/*
 * Tags each comms request; every request shown here passes Request to the base constructor.
 */
package com.renvaro.business.comms;

/**
 * Which way a comms request moves data: a request to the server, or a response or notification
 * coming from it.
 */
public enum CommsDirection {
    Request,
    Response,
    Notification
}
