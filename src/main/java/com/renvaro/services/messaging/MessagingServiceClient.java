/*
 * Exchanges message data with the Messaging service through the WcfServiceClient base.
 * getUserMessageUpdates swaps the device's statuses for the server's differing ones.
 * getUserMessages fetches details for ids passed as a GuidCollection built by toGuidCollection,
 * and the three remaining calls report status changes back. Replies are read element by element
 * from the invoke result, and every converter is given the name of the operation whose reply it is
 * parsing.
 */
package com.renvaro.services.messaging;

import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.FaultException;
import com.renvaro.services.GuidCollection;
import com.renvaro.services.InvalidResultException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.WcfServiceClient;

import org.joda.time.DateTime;
import org.w3c.dom.Element;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Client of the Messaging service: message status updates, message details and status changes.
 */
public class MessagingServiceClient extends WcfServiceClient {
    public MessagingServiceClient(URL url, boolean keepAliveHttps, String userName, String passToken) {
        super("Messaging", url, keepAliveHttps, userName, passToken);
    }

    /**
     * Item element name of the Guid lists this service takes.
     */
    public static final String GuidItemName = "guid";

    /**
     * Builds the Guid list this service takes for a list of message ids.
     */
    public static GuidCollection toGuidCollection(List<UUID> ids) {
        // Uses the client's Namespace for both the collection and its items, with the default
        // collection name and guid as the item name.
        return GuidCollection.fromList(Namespace, GuidCollection.DefaultCollectionName, Namespace, GuidItemName, ids);
    }

    /**
     * Sends the statuses held on the device and returns those that differ on the server, plus
     * those of messages the device does not have yet.
     */
    public List<UserMessageStatus> getUserMessageUpdates(List<UserMessageStatus> statuses)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        // Each status becomes one UserMessageStatus element with Id and Status children. An empty
        // list still makes the call with no items, and a null list fails with NullPointerException
        // in the loop.
        List<Param> items = new ArrayList<>();
        for (UserMessageStatus status : statuses) {
            items.add(param("UserMessageStatus", new Param[] {
                    param("Id", status.getId()),
                    param("Status", status.getStatus())
            }));
        }
        List<UserMessageStatus> updates = new ArrayList<>();
        // Only the UserMessageStatus children of the reply are read; Id goes through toUuid and
        // Status through toEnum by name, for example Read, both labelled with this operation's
        // name.
        for (Element item : children(invoke("GetUserMessageUpdates", param("statuses", items)), "UserMessageStatus")) {
            updates.add(new UserMessageStatus(
                    toUuid(text(item, "Id"), "GetUserMessageUpdates"),
                    toEnum(MessageRecipientStatus.class, text(item, "Status"), "GetUserMessageUpdates")));
        }
        return updates;
    }

    /**
     * The details of the given messages.
     */
    public List<UserMessage> getUserMessages(GuidCollection ids)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        List<UserMessage> messages = new ArrayList<>();
        for (Element item : children(invoke("GetUserMessages", param("ids", ids)), "UserMessage")) {
            UserMessage message = new UserMessage();
            message.setId(toUuid(text(item, "Id"), "GetUserMessages"));
            String sentAt = text(item, "SentAt");
            // SentAt is optional: a missing or blank value, such as a string of spaces, leaves
            // sentAt null instead of reaching the converter; any other value goes through
            // toDateTimeMillis and is wrapped in a DateTime.
            if (sentAt != null && !sentAt.trim().isEmpty()) {
                message.setSentAt(new DateTime(toDateTimeMillis(sentAt, "GetUserMessages")));
            }
            // Text fields are copied as the reply gives them, with no trimming or null checks.
            message.setTo(text(item, "To"));
            message.setFrom(text(item, "From"));
            message.setSubject(text(item, "Subject"));
            message.setContent(text(item, "Content"));
            message.setStatus(toEnum(MessageRecipientStatus.class, text(item, "Status"), "GetUserMessages"));
            messages.add(message);
        }
        return messages;
    }

    /**
     * Marks the given messages as received.
     */
    public void acknowledgeMessages(GuidCollection ids)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        // Nothing from the reply is read for this and the two status calls below; each succeeds
        // when invoke returns.
        invoke("AcknowledgeMessages", param("ids", ids));
    }

    public void markMessageAsRead(UUID messageId)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        invoke("MarkMessageAsRead", param("messageId", messageId));
    }

    public void markMessageAsDeleted(UUID messageId)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        invoke("MarkMessageAsDeleted", param("messageId", messageId));
    }
}
