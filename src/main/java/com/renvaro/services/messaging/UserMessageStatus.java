/*
 * Mutable id and status pair used in both directions: getUserMessageUpdates sends a list of them
 * and builds a new one for each reply item. There is no equals, so copies compare by reference.
 */
package com.renvaro.services.messaging;

import java.util.UUID;

/**
 * The status of one message, as exchanged with the Messaging service.
 */
public class UserMessageStatus {
    private UUID _id;
    private MessageRecipientStatus _status;

    public UserMessageStatus() {
    }

    public UserMessageStatus(UUID id, MessageRecipientStatus status) {
        _id = id;
        _status = status;
    }

    public UUID getId() {
        return _id;
    }

    public void setId(UUID id) {
        _id = id;
    }

    public MessageRecipientStatus getStatus() {
        return _status;
    }

    public void setStatus(MessageRecipientStatus status) {
        _status = status;
    }
}
