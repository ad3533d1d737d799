/*
 * A single no-argument callback; the listener learns the outcome by asking the request, not from
 * the call itself.
 */
package com.renvaro.business.tasks;

/**
 * Told once a TaskEventCommsRequest has been sent, whether it succeeded, failed or was cancelled.
 * The request's getSucceeded() gives the outcome.
 */
public interface TaskEventRequestSentListener {
    void requestSent();
}
