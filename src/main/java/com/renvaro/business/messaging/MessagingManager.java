/*
 * Keeps one shared map of messages keyed by id, loaded lazily from the messaging directory, and
 * keeps it in step with the server through CommsScheduler requests run on a thread pool.
 * synchroniseMessages loads from disk when needed and reports each held id and status. It then
 * applies the returned statuses by adding, updating or deleting entries, fetches details for new
 * ids, posts notifications and finally acknowledges Created messages. markMessageAsRead and
 * markMessageAsDeleted change local state first and then tell the server. All three background
 * tasks hold the instance lock, and listeners receive a freshly sorted list after each change.
 */
package com.renvaro.business.messaging;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.comms.AcknowledgeMessagesCommsRequest;
import com.renvaro.business.comms.CommsRequest;
import com.renvaro.business.comms.CommsScheduler;
import com.renvaro.business.comms.GetUserMessageUpdatesCommsRequest;
import com.renvaro.business.comms.GetUserMessagesCommsRequest;
import com.renvaro.business.comms.MarkMessageAsDeletedCommsRequest;
import com.renvaro.business.comms.MarkMessageAsReadCommsRequest;
import com.renvaro.business.usernotifications.NewMessageUserNotification;
import com.renvaro.business.usernotifications.UserNotificationPublisher;
import com.renvaro.common.DataEventObject;
import com.renvaro.common.StringUtility;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.services.messaging.MessageRecipientStatus;
import com.renvaro.services.messaging.UserMessage;
import com.renvaro.services.messaging.UserMessageStatus;
import com.renvaro.utilities.EventLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

public enum MessagingManager {
	Instance;
	
	private static final String MessagingDirectoryName = "Messaging";
	/**
	 * Set on the first call to getMessagingDirectory and reused afterwards.
	 */
	private static File _messagingDirectory;
	
	/**
	 * A cached pool starts a new thread whenever none is idle, so queued tasks can run at once;
	 * the instance lock makes them take turns.
	 */
	private static ExecutorService _threadPool = Executors.newCachedThreadPool();
	
	/**
	 * Stays null until the first synchronise loads it, and is reset to null when a synchronise
	 * fails so that the next one reloads from disk.
	 */
	private HashMap<UUID, Message> _messages;
	
	private MessagesUpdatedEventListenerSupport _messagesUpdatedSupport = new MessagesUpdatedEventListenerSupport();
	
	/**
	 * Runs inside synchronise's lock. Created messages become Received in memory only and are not
	 * saved here; the request is sent even when the list is empty, and a failure is only logged.
	 */
	private void acknowledgeMessages() {
		ArrayList<UUID> messageIdsToAcknowledge = new ArrayList<UUID>();
		for (Message message : _messages.values()) {
			if ((message.getStatus().equals(MessageRecipientStatus.Created))) {
				messageIdsToAcknowledge.add(message.getId());
				message.setStatus(MessageRecipientStatus.Received);
			}
		}
		onMessagesUpdated();
		
		final CommsRequest commsRequest = new AcknowledgeMessagesCommsRequest(messageIdsToAcknowledge);
		CommsScheduler.Instance.send(commsRequest);
		if (!commsRequest.getSucceeded()) {
			EventLog.logException(LogSeverity.Error, commsRequest.getException(), "Error acknowledging messages");
		}
	}
	
	public static File getMessagingDirectory() {
		// Created on first use; the result of mkdir is not checked.
		if (_messagingDirectory == null) {
			_messagingDirectory = new File(ApplicationBase.getDataDirectory(), MessagingDirectoryName);
			if (!_messagingDirectory.exists()) {
				_messagingDirectory.mkdir();
			}
		}
		return _messagingDirectory;
	}
	
	private void loadMessages() {
		_messages = new HashMap<UUID, Message>();
		final File messagingDirectory = getMessagingDirectory();
		// listFiles returns null if the directory cannot be listed; the loop then throws, and
		// synchronise catches this, logs it and leaves _messages null.
		final File[] messageFiles = messagingDirectory.listFiles();
		for (final File messageFile : messageFiles) {
			// Each file has its own try, so one unreadable or misnamed file is logged as a warning
			// and the rest still load.
			try {
				final UUID messageId = UUID.fromString(StringUtility.substringBeforeLast(messageFile.getName(), '.'));
				final Message message = new Message(messageFile);
				_messages.put(messageId, message);
			} catch (Exception ex) {
				EventLog.logException(LogSeverity.Warning, ex, "Unable to load message " + messageFile.getName());
			}
		}
	}
	
	private void onMessagesUpdated() {
		if (_messagesUpdatedSupport.hasListeners()) {
			// Listeners get a new sorted copy rather than the live map.
			_messagesUpdatedSupport.fireEvent(new DataEventObject<List<Message>>(this, getMessages()));
		}
	}
	
	public Message getMessage(final UUID messageId) {
		if (_messages != null) {
			return _messages.get(messageId);
		} else {
			return null;
		}
	}
	
	public List<Message> getMessages() {
		synchronized (this) {
			if (_messages == null) {
				return new ArrayList<Message>();
			}
			final List<Message> messages = new ArrayList<Message>(_messages.values());
			Collections.sort(messages, new Comparator<Message>() {
				@Override
				public int compare(final Message lhs, final Message rhs) {
					// Newest first; a message whose details have not arrived has no sent time and goes last
					DateTime lhsSentAt = lhs.getSentAt();
					DateTime rhsSentAt = rhs.getSentAt();
					final long rhsMillis = rhsSentAt == null ? Long.MIN_VALUE : rhsSentAt.getMillis();
					// The identity test returns 0 early when both are the same object or both are
					// null.
					if (rhsSentAt == lhsSentAt) {
						return 0;
					}
					final long lhsMillis = lhsSentAt == null ? Long.MIN_VALUE : lhsSentAt.getMillis();
					if (rhsMillis == lhsMillis) {
						return 0;
					}
					// For example, lhs at 2000 ms and rhs at 1000 ms gives -1, so the newer lhs
					// sorts first.
					return rhsMillis < lhsMillis ? -1 : 1;
				}
			});
			return messages;
		}
	}
	
	/**
	 * Both Created and Received count as unread; the count is 0 before the first load.
	 */
	public int getNumberOfUnreadMessages() {
		int result = 0;
		if (_messages != null) {
			for (Message message : _messages.values()) {
				if (message.getStatus().equals(MessageRecipientStatus.Created)
					|| message.getStatus().equals(MessageRecipientStatus.Received)) {
					result++;
				}
			}
		}
		return result;
	}
	
	/**
	 * A message held is removed from memory and disk before the server is told. A failed request is
	 * only logged.
	 */
	public void markMessageAsDeleted(final UUID messageId) {
		_threadPool.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (MessagingManager.this) {
					// Before the first synchronise, or for an id not held, only the server is told.
					final Message message = getMessage(messageId);
					if (message != null) {
						_messages.remove(messageId);
						message.delete();
					}
					// Listeners are told even when nothing was removed locally.
					onMessagesUpdated();
					
					final CommsRequest commsRequest = new MarkMessageAsDeletedCommsRequest(messageId);
					CommsScheduler.Instance.send(commsRequest);
					if (!commsRequest.getSucceeded()) {
						EventLog.logException(LogSeverity.Error, commsRequest.getException(), "Error marking message as deleted: " + messageId.toString());
					}
				}
			}
		});
	}
	
	public void markMessageAsRead(final UUID messageId) {
		_threadPool.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (MessagingManager.this) {
					try {
						final Message message = getMessage(messageId);
						if (message != null) {
							message.setStatus(MessageRecipientStatus.Read);
							// If save throws, the catch below logs it, and neither the listeners
							// nor the server are told.
							message.save();
						}
						onMessagesUpdated();
						
						final CommsRequest commsRequest = new MarkMessageAsReadCommsRequest(messageId);
						CommsScheduler.Instance.send(commsRequest);
						if (!commsRequest.getSucceeded()) {
							EventLog.logException(LogSeverity.Error, commsRequest.getException(), "Error marking message as read: " + messageId.toString());
						}
					} catch (Exception ex) {
						EventLog.logException(LogSeverity.Error, ex, "Error marking message as read");
					}
				}
			}
		});
	}
	
	public void registerMessagesUpdatedListener(final MessagesUpdatedEventListener messagesUpdatedEventListener) {
		_messagesUpdatedSupport.registerListener(messagesUpdatedEventListener);
	}
	
	public void synchroniseMessages() {
		_threadPool.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (MessagingManager.this) {
					try {
						// The disk is read only once; later runs reuse the map in memory.
						if (_messages == null) {
							loadMessages();
						}
						
						final ArrayList<UserMessageStatus> userMessageStatuss = new ArrayList<UserMessageStatus>();
						for (UUID messageId : _messages.keySet()) {
							UserMessageStatus userMessageStatus = new UserMessageStatus();
							userMessageStatus.setId(messageId);
							userMessageStatus.setStatus(_messages.get(messageId).getStatus());
							userMessageStatuss.add(userMessageStatus);
						}

						final GetUserMessageUpdatesCommsRequest commsGetMessageUpdates = new GetUserMessageUpdatesCommsRequest(userMessageStatuss);
						CommsScheduler.Instance.send(commsGetMessageUpdates);
						if (commsGetMessageUpdates.getSucceeded()) {
							
							// Apply the status updates, noting any new messages (those just created & sent to us)
							final ArrayList<UUID> messagesToGet = new ArrayList<UUID>();
							for (final UserMessageStatus userMessageStatus : commsGetMessageUpdates.getMessages()) {
								final Message existingMessage = _messages.get(userMessageStatus.getId());
								if (existingMessage == null) {
									// An unknown id gets a placeholder holding only its id and
									// status, with no sent time; it is saved only after its
									// details arrive, so a failed detail fetch leaves it in memory
									// only.
									final Message newMessage = new Message(userMessageStatus.getId(), userMessageStatus.getStatus());
									_messages.put(userMessageStatus.getId(), newMessage);
									messagesToGet.add(userMessageStatus.getId());
								} else {
									// Deleted removes the message from memory and disk; any other
									// status is stored and saved.
									if (!userMessageStatus.getStatus().equals(MessageRecipientStatus.Deleted)) {
										existingMessage.setStatus(userMessageStatus.getStatus());
										existingMessage.save();
									} else {
										_messages.remove(userMessageStatus.getId());
										existingMessage.delete();
									}
								}
							}
							
							// Get details of all the new messages
							if (messagesToGet.size() > 0) {
								final GetUserMessagesCommsRequest commsGetMessages = new GetUserMessagesCommsRequest(messagesToGet);
								CommsScheduler.Instance.send(commsGetMessages);
								if (commsGetMessages.getSucceeded()) {
									for (UserMessage userMessage : commsGetMessages.getUserMessages()) {
										// Each returned message is looked up by id in the map,
										// where the placeholder added above is expected to be.
										final Message message = _messages.get(userMessage.getId());
										message.setSentAt(userMessage.getSentAt());
										message.setTo(userMessage.getTo());
										message.setFrom(userMessage.getFrom());
										message.setSubject(userMessage.getSubject());
										message.setContent(userMessage.getContent());
										message.setStatus(userMessage.getStatus());
										message.save();

										if(message.getStatus() != MessageRecipientStatus.Read
											&& message.getStatus() != MessageRecipientStatus.Deleted) {
											final NewMessageUserNotification notification = new NewMessageUserNotification(ApplicationBase.getGlobalContext(), userMessage);
											// The top 64 bits of the id, cut to an int, serve as
											// the notification id, so the same message always maps
											// to the same id.
											UserNotificationPublisher.publish((int) message.getId().getMostSignificantBits(), notification);
										}
									}
								} else {
									EventLog.logException(LogSeverity.Error, commsGetMessages.getException(), "Error getting messages");
								}
							}
								
							// Acknowledgement runs even if the detail fetch failed.
							acknowledgeMessages();
						} else {
							EventLog.logException(LogSeverity.Error, commsGetMessageUpdates.getException(), "Error getting message updates");
							// Resetting the map discards placeholders and unsaved changes, and the
							// next synchronise reloads from the files.
							_messages = null;
						}
					} catch (Exception ex) {
						EventLog.logException(LogSeverity.Error, ex, "Error synchronising messages");
						_messages = null;
					}
				}
			}
		});
	}
	
	public void unregisterMessagesUpdatedListener(final MessagesUpdatedEventListener messagesUpdatedEventListener) {
		_messagesUpdatedSupport.unregisterListener(messagesUpdatedEventListener);
	}
}
