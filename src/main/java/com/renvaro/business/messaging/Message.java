/*
 * Holds one message's id, recipient status, sent time, addresses, subject and content, and stores
 * them as an encrypted JSON file in the messaging directory, named by the id plus the "message"
 * extension. The file constructor takes the id from the file name and the other fields from the
 * decrypted JSON. save writes the same keys back to that path, and delete removes the file. The
 * sent time is stored as "yyyy/MM/dd HH:mm:ss" text, and getSentAtText turns it into a short label
 * that depends on how many days ago it was.
 */
package com.renvaro.business.messaging;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.EncryptedDataSerialiser;
import com.renvaro.common.DateTimeUtility;
import com.renvaro.common.StringUtility;
import com.renvaro.services.messaging.MessageRecipientStatus;

import java.io.File;
import java.util.UUID;

import org.joda.time.Chronology;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	
	public static final String FileExtension = "message";
	
	private String _content;
	private String _from;
	private UUID _id;
	private DateTime _sentAt;
	private String _subject;
	private MessageRecipientStatus _status;
	private String _to;
	
	public Message(final UUID id, final MessageRecipientStatus status) {
		_id = id;
		_status = status;
	}
	
	public Message(final File file) {
		// The id is the name before the last dot, so "<uuid>.message" gives the uuid; a name that
		// is not a UUID throws IllegalArgumentException before the file is read.
		_id = UUID.fromString(StringUtility.substringBeforeLast(file.getName(), '.'));
		final String jsonString = EncryptedDataSerialiser.load(file);
		loadFromJsonString(jsonString);
	}
	
	private void loadFromJsonString(final String jsonString) {
		final JSONObject jsonObject = ApplicationBase.getJSONMapper().readValue(jsonString, JSONObject.class);
		final String statusString = jsonObject.optString("Status", "");
		// A missing Status key yields the empty string, which no enum constant matches, so valueOf
		// throws and the whole load fails.
		_status = MessageRecipientStatus.valueOf(statusString);
		_sentAt = DateTimeUtility.fromJson(jsonObject, "SentAt", "yyyy/MM/dd HH:mm:ss");
		_to = jsonObject.optString("To", "");
		_from = jsonObject.optString("From", "");
		_subject = jsonObject.optString("Subject", "");
		_content = jsonObject.optString("Content", "");
	}
	
	private String saveToJsonString() throws JSONException {
		final JSONObject jsonObject = new JSONObject();
		
		// _status must be set before saving, since calling toString on null throws
		// NullPointerException.
		jsonObject.put("Status", _status.toString());
		// This is the same pattern the loader passes to DateTimeUtility.fromJson, so the text
		// written here is the text that loading expects.
		jsonObject.put("SentAt", _sentAt != null ? _sentAt.toString("yyyy/MM/dd HH:mm:ss") : null);
		jsonObject.put("To", _to);
		jsonObject.put("From", _from);
		jsonObject.put("Subject", _subject);
		jsonObject.put("Content", _content);
		
		return ApplicationBase.getJSONMapper().writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject);
	}
	
	public void delete() {
		// The path is built exactly as in save, so this removes the file save wrote; the boolean
		// from File.delete is ignored, so a missing file passes silently.
		final File file = new File(MessagingManager.getMessagingDirectory(), _id.toString() + "." + FileExtension);
		file.delete();
	}
	
	public String getContent() {
		return _content;
	}
	
	public String getFrom() {
		return _from;
	}
	
	public UUID getId() {
		return _id;
	}
	
	public DateTime getSentAt() {
		return _sentAt;
	}
	
	/**
	 * Returns only the time when the message was sent on the current day. Below the Days.SEVEN
	 * threshold it uses weekday and time, and otherwise the date. A sent-at value must have been
	 * set, or the first getMillis() throws NullPointerException.
	 */
	public String getSentAtText() {
		final DateTime sentAt = getSentAt();
		// Both instants are reduced to calendar dates and then to the start of day, so the
		// difference counts date changes rather than 24-hour spans.
		final LocalDate sentAtDate = new LocalDate(sentAt.getMillis(), sentAt.getChronology());
		final DateTime now = new DateTime();
		final LocalDate today = new LocalDate(now.getMillis(), now.getChronology());
		
		final DateTime sentAtStartOfDay = sentAtDate.toDateTimeAtStartOfDay();
		final DateTime todayStartOfDay = today.toDateTimeAtStartOfDay();
		final Chronology chronology = sentAtStartOfDay.getChronology();
		// getDifference subtracts the second instant from the first, so a past message gives a
		// positive count: sent two days ago gives 2.
		Days duration = Days.days((chronology == null ? ISOChronology.getInstance() : chronology).days().getDifference(todayStartOfDay.getMillis(), sentAtStartOfDay.getMillis()));
		
		// Use the number of days regardless of direction
		if (duration.getDays() < 0) {
			// Only a sent time in the future gives a negative count, and only Integer.MIN_VALUE
			// cannot be negated within an int.
			final int days = duration.getDays();
			final long negated = (long) days * -1;
			if (negated < Integer.MIN_VALUE || negated > Integer.MAX_VALUE) {
				throw new ArithmeticException("Multiplication overflows an int: " + days + " * -1");
			}
			duration = Days.days((int) negated);
		}
		
		// Same calendar date gives "HH:mm", e.g. "14:05".
		if (sentAtDate.compareTo(today) == 0) {
			final DateTime sentAtForTime = getSentAt();
			final LocalTime sentAtTime = new LocalTime(sentAtForTime.getMillis(), sentAtForTime.getChronology());
			return DateTimeFormat.forPattern("HH:mm").print(sentAtTime);
		} else if (duration.getDays() < Days.SEVEN.getDays()) {
			// 1 to 6 days away gives the short weekday and time, e.g. "Mon 09:30", printed in the
			// sent time's own zone; 7 or more falls through to day, short month and year.
			return getSentAt().toString("E HH:mm");
		} else {
			return DateTimeFormat.forPattern("d MMM yyyy").print(sentAtDate);
		}
	}
	
	public MessageRecipientStatus getStatus() {
		return _status;
	}
	
	public String getSubject() {
		return _subject;
	}
	
	public String getTo() {
		return _to;
	}
	
	public void save() throws JSONException {
		final String jsonString = saveToJsonString();
		final File file = new File(MessagingManager.getMessagingDirectory(), _id.toString() + "." + FileExtension);
		EncryptedDataSerialiser.save(jsonString, file);
	}
	
	public void setContent(final String content) {
		_content = content;
	}
	
	public void setFrom(final String from) {
		_from = from;
	}
	
	public void setId(final UUID messageId) {
		_id = messageId;
	}
	
	public void setSentAt(final DateTime sentAt) {
		_sentAt = sentAt;
	}
	
	public void setStatus(final MessageRecipientStatus status) {
		_status = status;
	}
	
	public void setSubject(final String subject) {
		_subject = subject;
	}
	
	public void setTo(final String to) {
		_to = to;
	}
}
