/*
 * The four states a message can have for its recipient, as exchanged with the service.
 */
package com.renvaro.services.messaging;

/**
 * Status of a message for its recipient.
 */
public enum MessageRecipientStatus {
    Created,
    Received,
    Read,
    Deleted
}
