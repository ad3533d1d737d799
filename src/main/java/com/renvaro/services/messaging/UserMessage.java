/*
 * Mutable bean that MessagingServiceClient.getUserMessages fills field by field. It has no
 * constructor arguments, so every field stays null until set. sentAt in particular stays null when
 * the reply had no sending time, so readers must check it before use. There is no equals, so two
 * copies of the same message compare by reference.
 */
package com.renvaro.services.messaging;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * A message sent to the user, as returned by the Messaging service.
 */
public class UserMessage {
    private UUID _id;
    private DateTime _sentAt;
    private String _to;
    private String _from;
    private String _subject;
    private String _content;
    private MessageRecipientStatus _status;

    public UUID getId() {
        return _id;
    }

    public void setId(UUID id) {
        _id = id;
    }

    public DateTime getSentAt() {
        return _sentAt;
    }

    public void setSentAt(DateTime sentAt) {
        _sentAt = sentAt;
    }

    public String getTo() {
        return _to;
    }

    public void setTo(String to) {
        _to = to;
    }

    public String getFrom() {
        return _from;
    }

    public void setFrom(String from) {
        _from = from;
    }

    public String getSubject() {
        return _subject;
    }

    public void setSubject(String subject) {
        _subject = subject;
    }

    public String getContent() {
        return _content;
    }

    public void setContent(String content) {
        _content = content;
    }

    public MessageRecipientStatus getStatus() {
        return _status;
    }

    public void setStatus(MessageRecipientStatus status) {
        _status = status;
    }
}
