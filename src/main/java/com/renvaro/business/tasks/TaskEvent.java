/*
 * Represents one queued task message that is stored as a file named from its local task id and
 * message name, and handles its JSON mapping, storage and file moves. The public constructor picks
 * a free path in the messages directory, and save writes the event in encrypted form to that path.
 * The static get reads plain JSON or encrypted data, chosen by the file's first character, then
 * fills in missing ids. quarantine moves the file into the quarantine directory and delete removes
 * it; both act on the current path. Equality and hashing use only the local task id and the
 * message name.
 */
package com.renvaro.business.tasks;

import android.util.Base64;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.EncryptedDataSerialiser;
import com.renvaro.business.R;
import com.renvaro.business.tasks.exceptions.FailedToLoadEventException;
import com.renvaro.business.tasks.exceptions.FailedToSaveEventException;
import com.renvaro.common.FileUtility;
import com.renvaro.common.StringUtility;
import com.renvaro.common.UUIDUtility;
import com.renvaro.exceptions.FormatException;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.services.taskqueue.AttachmentInfo;
import com.renvaro.services.taskqueue.TaskData;
import com.renvaro.services.taskqueue.TaskDataFormat;
import com.renvaro.services.taskqueue.TaskMessage;
import com.renvaro.utilities.EventLog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import serialisation.DateTimeSerialiser;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskEvent {
	/**
	 * This is the last dot-separated part of every event file name, as in <taskId>.Submit.event or
	 * <taskId>.Submit.2.event.
	 */
	public static final String FileExtension = "event";
	private UUID _eventId;
	private boolean _isCompletionEvent;
	private UUID _localTaskId;
	private TaskMessage _message;
	/**
	 * Holds where the event lives on disk. It is set by the public constructor or by get, and
	 * quarantine replaces it after a successful move.
	 */
	private File _filePath;
	private String _userName;

	/**
	 * Used only by loadFromJsonString, which fills the fields through setters; get assigns
	 * _filePath afterwards.
	 */
	private TaskEvent() {

	}

	/**
	 * Reads both _message and _localTaskId, so both must be set before this runs.
	 */
	private String getFileName() {
		String messageName = StringUtility.substringAfterLast(_message.getMessageName(), ".");
		return getFileName(_localTaskId, messageName);
	}

	/**
	 * Tries the unnumbered name first, then appends 1, 2, 3 and so on until no file with that name
	 * exists. For example, if <taskId>.Submit.event and <taskId>.Submit.1.event exist, the result
	 * is <taskId>.Submit.2.event.
	 */
	private File getUniqueFilePath(File messagesDirectory) {		
		String fileName = getFileName();
		File file = new File(messagesDirectory, fileName);

		int i = 1;
		while (file.exists()) {
			fileName = getFileName(i);
			file = new File(messagesDirectory, fileName);
			i++;
		}

		return file;
	}

	public TaskEvent(UUID localTaskId, TaskMessage message, String userName) {
		// A fresh random id means a new event never carries the empty id that get replaces on
		// load.
		_eventId = UUID.randomUUID();
		_localTaskId = localTaskId;
		_message = message;
		// Must come after the _localTaskId and _message assignments, because the file name is
		// built from both.
		_filePath = getUniqueFilePath(TaskEventManager.getMessagesDirectory());
		_userName = userName;
	}

	/**
	 * The format is <localTaskId>.<messageName>.event; the numbered overload below inserts the
	 * index before the extension.
	 */
	private static String getFileName(UUID localTaskId,
			String messageName) {
		return String.format("%1$s.%2$s.%3$s",
				localTaskId.toString(), messageName, FileExtension);
	}
	
	private static String getFileName(UUID localTaskId, String messageName, int index) {
		return String.format("%1$s.%2$s.%3$d.%4$s", 
				localTaskId.toString(), messageName, index, FileExtension);
	}
	
	private String getFileName(int index) {
		String messageName = StringUtility.substringAfterLast(_message.getMessageName(), ".");
		return getFileName(_localTaskId, messageName, index);
	}
	
	/**
	 * Static form of the same numbering search, for callers that have a task id and message name
	 * but no TaskEvent instance.
	 */
	public static File getUniqueFilePath(File messagesDirectory, UUID localTaskId, String messageName) {
		String fileName = getFileName(localTaskId, messageName);
		File file = new File(messagesDirectory, fileName);

		int i = 1;
		while (file.exists()) {
			fileName = getFileName(localTaskId,messageName, i);
			file = new File(messagesDirectory, fileName);
			i++;
		}

		return file;
	}

	/**
	 * Empty content is written as null, so on load jsonToByteArray returns null rather than an
	 * empty array.
	 */
	private String byteArrayToJson(byte[] content) {
		if ((content == null) || (content.length == 0)) {
			return null;
		}

		return Base64.encodeToString(content, Base64.DEFAULT);
	}

	/**
	 * Null maps to null, which drops the SentAt key from the message object.
	 */
	private String dateTimeToJson(DateTime dateTime) {
		if (dateTime == null) {
			return null;
		}

		return DateTimeSerialiser.INSTANCE.serialise(dateTime);
	}

	/**
	 * Any Throwable raised while loading, including I/O and parse errors, is logged and rethrown
	 * as FailedToLoadEventException with a localized message.
	 */
	public static TaskEvent get(File filePath) throws FailedToLoadEventException {
		try {
			TaskEvent event;
			
			// Plain JSON files start with '{', anything else is treated as encrypted
			if ("{".equals(peekHeader(filePath, 1))) {
				event = loadFromJsonFile(filePath);
			} else {
				event = loadFromEncryptedFile(filePath);
			}
			
			// The stored JSON holds no path, so the event is tied here to the file it was read
			// from.
			event._filePath = filePath;

			// When a scheduled message has no local task id, the message's own task id becomes the
			// local id, so file naming, equals and hashCode still see a real id.
			if (event.getIsTaskScheduled() && UUIDUtility.Empty.equals(event
					.getLocalTaskId())) {
				event.setLocalTaskId(event.getMessage().getTaskId());
			}

			// Files saved without an EventId come back as the empty UUID from jsonToUUID and get a
			// random id here.
			if (UUIDUtility.Empty.equals(event.getEventId())) {
				event.setEventId(UUID.randomUUID());
			}

			return event;
		} catch (Throwable exception) {
			String errorMessage = ApplicationBase.getGlobalContext().getString(
					R.string.business_error_loading_event,
					exception.getMessage());
			EventLog.logException(exception, errorMessage);
			throw new FailedToLoadEventException(errorMessage, exception);
		}
	}
	
	/**
	 * True when the message carries a task queue id, i.e. not the empty task id.
	 */
	private boolean getIsTaskScheduled() {
		return !UUIDUtility.Empty.equals(_message.getTaskId());
	}

	/**
	 * Splits the bare file name on dots and returns the second part. Both <taskId>.Submit.event
	 * and <taskId>.Submit.2.event give Submit, because the index comes after the name. Fewer than
	 * three parts raises FormatException.
	 */
	public static String getMessageNameFromFileName(File filePath) {
		String[] filePathParts = filePath.getName().split("\\.");

		if (filePathParts.length < 3) {
			throw new FormatException("The TaskEvent filename is not in the expected format");
		}

		return filePathParts[1];
	}

	/**
	 * Takes the file name without its extension, requires a dot in what remains, and parses the
	 * leading part as a UUID. Malformed id text makes UUID.fromString throw
	 * IllegalArgumentException.
	 */
	public static UUID getTaskIdFromFileName(File filePath) {
		String name = FileUtility.getNameWithoutExtension(filePath);
		if (!name.contains(".")) {
			throw new FormatException("The TaskEvent filename is not in the expected format");
		}
		
		String taskIdString = StringUtility.substringBefore(name, '.');
		UUID taskId = UUID.fromString(taskIdString);
		
		return taskId;
	}

	/**
	 * A missing, JSON null or empty value yields null. Any other value is decoded with
	 * Base64.DEFAULT, the same flag byteArrayToJson uses when writing.
	 */
	private static byte[] jsonToByteArray(JSONObject jsonObject, String propertyName) {
		String byteString = jsonObject.isNull(propertyName) ? null : jsonObject.optString(propertyName, "");

		if (StringUtility.isNullOrEmpty(byteString)) {
			return null;
		}

		byte[] content = Base64.decode(byteString, Base64.DEFAULT);
		return content;
	}

	/**
	 * Missing, null or empty values give null. Other text goes to Joda's DateTime.parse, which
	 * throws on text it cannot parse.
	 */
	private static DateTime jsonToDateTime(JSONObject jsonObject,
			String propertyName)  {
		String dateTimeValueString;
		
		dateTimeValueString = jsonObject.isNull(propertyName) ? null : jsonObject.optString(propertyName, "");

		if (StringUtility.isNullOrEmpty(dateTimeValueString)) {
			return null;
		}
		
		return DateTime.parse(dateTimeValueString);
	}

	/**
	 * Uses the stored Index when it reads as an int, and otherwise the default position passed in
	 * by the caller.
	 */
	private static AttachmentInfo jsonToTaskAttachment(JSONObject jsonObject, int defaultIndex) {
		AttachmentInfo attachment = new AttachmentInfo();
		attachment.setContent(jsonToByteArray(jsonObject, "Content"));
		int index = defaultIndex;
		try {
			index = jsonObject.getInt("Index");
		} catch (Exception exception) {
			// Missing or invalid index: keep the default
		}
		attachment.setIndex(index);
		return attachment;
	}

	private static Collection<AttachmentInfo> jsonToTaskAttachmentCollection(JSONObject jsonStrategy, String propertyName) {
		ArrayList<AttachmentInfo> collection = new ArrayList<AttachmentInfo>();
		
		// A missing Attachments array gives an empty collection, never null.
		JSONArray jsonArray = jsonStrategy.optJSONArray(propertyName);
		
		if (jsonArray != null) {
			// Entries that are not JSON objects are skipped and do not advance the default index.
			// For example, [obj, 5, obj] with no Index keys gives two attachments with indices 0
			// and 1.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				
				if (jsonObject != null) {
					AttachmentInfo attachment = jsonToTaskAttachment(jsonObject, collection.size());
					collection.add(attachment);
				}
			}
		}
		
		return collection;
	}

	private static TaskData jsonToTaskData(JSONObject jsonObject, String propertyName) throws JSONException {
		JSONObject jsonStrategy = jsonObject.optJSONObject(propertyName);

		if (jsonStrategy == null) {
			return null;
		}

		TaskData taskData = new TaskData();
		taskData.setAttachments(jsonToTaskAttachmentCollection(jsonStrategy, "Attachments"));
		
		// getBoolean throws JSONException when Compressed is missing, and get turns that into
		// FailedToLoadEventException.
		taskData.setCompressed(jsonStrategy.getBoolean("Compressed"));
		taskData.setContent(jsonToByteArray(jsonStrategy, "Content"));
		taskData.setFormat(TaskDataFormat.Json);
		return taskData;
	}

	private static TaskMessage jsonToTaskMessage(JSONObject jsonObject, String propertyName) throws JSONException {
		// A missing Message object yields a null message.
		JSONObject messageJSON = jsonObject.optJSONObject(propertyName);

		if (messageJSON == null) {
			return null;
		}

		TaskMessage message = new TaskMessage();
		// A JSON null MessageName stays null instead of becoming an empty string.
		message.setMessageName(messageJSON.isNull("MessageName") ? null : messageJSON.optString("MessageName", ""));
		message.setSentAt(jsonToDateTime(messageJSON, "SentAt"));
		message.setTaskData(jsonToTaskData(messageJSON, "TaskData"));
		message.setTaskId(jsonToUUID(messageJSON, "TaskId"));
		return message;
	}

	/**
	 * Never returns null: absent or empty text maps to UUIDUtility.Empty, which get and
	 * getIsTaskScheduled compare against. Malformed text makes UUID.fromString throw.
	 */
	private static UUID jsonToUUID(JSONObject jsonObject, String propertyName) {
		String uuidString;
		uuidString = jsonObject.isNull(propertyName) ? null : jsonObject.optString(propertyName, "");
		
		if (StringUtility.isNullOrEmpty(uuidString)) {
			return UUIDUtility.Empty;
		}
		
		return  UUID.fromString(uuidString);
	}

	private static TaskEvent loadFromEncryptedFile(File filePath) throws JSONException {
		String s = EncryptedDataSerialiser.load(filePath);
		return loadFromJsonString(s);
	}

	private static TaskEvent loadFromJsonFile(File filePath)
			throws IOException, JSONException {
		String s = FileUtility.readAllText(filePath);
		return loadFromJsonString(s);
	}

	private static TaskEvent loadFromJsonString(String s) throws JSONException {
		// Parses the text with the application's JSON mapper into an org.json JSONObject, then
		// reads each field. IsCompletionEvent is required, while UserName falls back to an empty
		// string.
		JSONObject jsonObject = ApplicationBase.getJSONMapper().readValue(s, JSONObject.class);
		
		TaskEvent taskEvent = new TaskEvent();
		
		taskEvent.setEventId(jsonToUUID(jsonObject, "EventId"));
		taskEvent.setIsCompletionEvent(jsonObject.getBoolean("IsCompletionEvent"));
		taskEvent.setLocalTaskId(jsonToUUID(jsonObject, "LocalTaskId"));
		taskEvent.setMessage(jsonToTaskMessage(jsonObject, "Message"));
		taskEvent.setUserName(jsonObject.optString("UserName", ""));
		
		return taskEvent;
	}

	/**
	 * Opens a separate reader for the first length characters and closes it in finally, even when
	 * reading throws; get calls this before the full load.
	 */
	private static String peekHeader(File filePath, int length) throws IOException {
		Reader fileReader = new FileReader(filePath);		
		try {
			char[] peekAhead = new char[length];
			fileReader.read(peekAhead);
			return new String(peekAhead);
		} finally {
			fileReader.close();
		}
	}

	/**
	 * Builds the same JSON text as the plain form, then hands it to EncryptedDataSerialiser for
	 * the file at _filePath.
	 */
	private void saveToEncryptedFile() throws JSONException {
		String blob = saveToJsonString();
		EncryptedDataSerialiser.save(blob, _filePath);
	}
	
	private void saveToJsonFile() throws IOException, JSONException {
			if(!_filePath.exists()) _filePath.createNewFile();
			
			String data = saveToJsonString();
			FileUtility.writeAllText(_filePath, data);
	}
	
	/**
	 * Writes the keys that loadFromJsonString reads. The event id and local task id must not be
	 * null here, because toString is called on them.
	 */
	private String saveToJsonString() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("EventId", getEventId().toString());
		jsonObject.put("IsCompletionEvent", (getIsCompletionEvent()));
		jsonObject.put("LocalTaskId", getLocalTaskId().toString());
		jsonObject.put("Message", taskMessageToJson());
		jsonObject.put("UserName", getUserName());
		
		String data = ApplicationBase.getJSONMapper().writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject);
		return data;
	}

	private JSONArray taskAttachmentCollectionToJson(
			Collection<AttachmentInfo> attachments) throws JSONException {
		// Null or empty collections produce null, which removes the Attachments key under org.json
		// put rules. The loader then reads back an empty collection.
		if ((attachments == null) || (attachments.size() == 0)) {
			return null;
		}
		
		JSONArray jsonArray = new JSONArray();
		
		int i = 0;
		// Attachments are written in the collection's iteration order, each with its own Index
		// field, which the loader prefers over array position.
		for (AttachmentInfo attachment : attachments) {
			JSONObject jsonObject = taskAttachmentToJson(attachment);

			{
				int index = i;
				i++;
				
				if (index < 0) throw new JSONException("JSONArray[" + index + "] not found.");

				if (index < jsonArray.length())
				{
					jsonArray.put(index, jsonObject);
				}
				else {
					// Pad with nulls up to the index before appending
					while (index != jsonArray.length()) {
						jsonArray.put(JSONObject.NULL);
					}

					jsonArray.put(jsonObject);
				}
			}
			
		}

		return jsonArray;
	}

	private JSONObject taskAttachmentToJson(AttachmentInfo taskAttachment)
			throws JSONException {
		if (taskAttachment == null) {
			return null;
		}
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("Content", byteArrayToJson(taskAttachment.getContent()));
		// Index is always written, so jsonToTaskAttachment uses it rather than the position
		// default.
		jsonObject.put("Index", taskAttachment.getIndex());
		
		return jsonObject;
	}

	private JSONObject taskDataToJson(TaskData taskData) throws JSONException {
		if (taskData == null) {
			return null;
		}

		JSONObject jsonObject = new JSONObject();

		jsonObject.put("Attachments", taskAttachmentCollectionToJson(taskData
				.getAttachments()));

		jsonObject.put("Compressed", (taskData.getCompressed()));
		jsonObject.put("Content", byteArrayToJson(taskData.getContent()));
		
		// Stores the enum constant's name, so getFormat must not return null here.
		jsonObject.put("TaskDataFormat", taskData.getFormat().name());

		return jsonObject;
	}

	/**
	 * A null message returns null, which leaves out the Message key; the loader then yields a null
	 * message.
	 */
	private JSONObject taskMessageToJson() throws JSONException {
		if (_message == null) {
			return null;
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("MessageName", _message.getMessageName());
		jsonObject.put("SentAt", dateTimeToJson(_message.getSentAt()));
		jsonObject.put("TaskData", taskDataToJson(_message.getTaskData()));
		jsonObject.put("TaskId", _message.getTaskId().toString());

		return jsonObject;
	}

	/**
	 * Acts on the current path, which after quarantine points into the quarantine directory.
	 */
	public void delete() {
		if (_filePath.exists()) {
			_filePath.delete();
		}
	}

	@Override
	public boolean equals(Object other) {
		if ((other == null) || !(other instanceof TaskEvent)) {
			return false;
		}
		
		TaskEvent otherEvent = (TaskEvent) other;
		
		// Two events are equal when they share the local task id and message name. Event id,
		// completion flag, user name and path are ignored, so separate files for the same task and
		// message compare equal.
		if (!_localTaskId.equals(otherEvent.getLocalTaskId())) {
			return false;
		}
		
		if ((otherEvent.getMessage() == null) || !_message.getMessageName().equals(otherEvent.getMessage().getMessageName())) {
			return false;
		}
		
		return true;
	}

	/**
	 * @return the _eventId
	 */
	public UUID getEventId() {
		return _eventId;
	}

	/**
	 * @return the _isCompletionEvent
	 */
	public boolean getIsCompletionEvent() {
		return _isCompletionEvent;
	}

	/**
	 * @return the _localTaskId
	 */
	public UUID getLocalTaskId() {
		return _localTaskId;
	}

	/**
	 * @return the _message
	 */
	public TaskMessage getMessage() {
		return _message;
	}

	/**
	 * @return the _userName
	 */
	public String getUserName() {
		return _userName;
	}

	@Override
	public int hashCode() {
		// XORs the hashes of the same two fields that equals compares, so equal events hash alike.
		return _localTaskId.hashCode() ^ _message.getMessageName().hashCode();
	}

	/**
	 * Creates the quarantine directory with mkdir if it is missing, picks a free name there with
	 * the same numbering scheme, and moves the file by rename.
	 */
	public void quarantine() throws FailedToSaveEventException {
		if (!TaskEventQueue.getQuarantineDirectory().exists()) {
			TaskEventQueue.getQuarantineDirectory().mkdir();
		}

		File newFilePath = getUniqueFilePath(TaskEventQueue.getQuarantineDirectory());

		// If the rename fails, the error is logged and thrown, and _filePath keeps the old
		// location.
		if (!_filePath.renameTo(newFilePath)) {
			String error = ApplicationBase.getGlobalContext().getString(
					R.string.business_quarantine_event_failed,
					this.toString());
			EventLog.addLogEntry(LogSeverity.Error, error);
			throw new FailedToSaveEventException(error);
		}

		// Updating the path makes later delete or save calls act on the moved file.
		_filePath = newFilePath;
	}

	/**
	 * Always writes the encrypted form to _filePath, though get still reads plain JSON files. A
	 * failure is logged with this event's description and rethrown with the exception's message.
	 */
	public void save() throws FailedToSaveEventException {
		try {
			saveToEncryptedFile();
		} catch (Throwable exception) {
			EventLog.logException(exception, ApplicationBase.getGlobalContext().getString(
					R.string.business_error_saving_event, this.toString()));
			String errorMessage = ApplicationBase.getGlobalContext().getString(
					R.string.business_error_saving_event,
					exception.getMessage());
			throw new FailedToSaveEventException(errorMessage, exception);
		}
	}

	public void setEventId(UUID value) {
		_eventId = value;
	}

	public void setIsCompletionEvent(boolean value) {
		_isCompletionEvent = value;
	}

	/**
	 * @param localTaskId
	 *            the _localTaskId to set
	 */
	public void setLocalTaskId(UUID localTaskId) {
		this._localTaskId = localTaskId;
	}

	/**
	 * @param message
	 *            the _message to set
	 */
	public void setMessage(TaskMessage message) {
		this._message = message;
	}

	/**
	 * @param value the _userName to set
	 */
	public void setUserName(String value) {
		_userName = value;
	}

	@Override
	public String toString() {
		// Scheduled events show the task id and message name, as in <taskId> Submit; unscheduled
		// ones use a localized string filled with the message name.
		return this.getIsTaskScheduled()
				? String.format("%1$s %2$s", getMessage().getTaskId().toString(), getMessage().getMessageName())
				: ApplicationBase.getGlobalContext().getString(R.string.business_unscheduled_task_event, getMessage().getMessageName());
	}

}
