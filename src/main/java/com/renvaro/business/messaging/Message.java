package com.renvaro.business.messaging;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.EncryptedDataSerialiser;
import com.renvaro.common.DateTimeUtility;
import com.renvaro.common.StringUtility;
import com.renvaro.services.messaging.MessageRecipientStatus;

import i8.c_2;
import i8.j_2;
import i8.n_2;
import i8.p_2;

import j8.d_2;
import j8.f_2;

import java.io.File;
import java.util.UUID;

import k8.o_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message is stored as one file in the messaging directory, named by its id plus "." and
 * FileExtension. The JSON body goes through EncryptedDataSerialiser.
 */
public class Message {
	
	public static final String FileExtension = "message";
	
	private String _content;
	private String _from;
	private UUID _id;
	private c_2 _sentAt;
	private String _subject;
	private MessageRecipientStatus _status;
	private String _to;
	
	public Message(final UUID id, final MessageRecipientStatus status) {
		_id = id;
		_status = status;
	}
	
	/**
	 * The id comes from the file name, not the JSON, which never holds an id. A name with no valid
	 * UUID before the last dot throws from UUID.fromString.
	 */
	public Message(final File file) {
		_id = UUID.fromString(StringUtility.substringBeforeLast(file.getName(), '.'));
		final String jsonString = EncryptedDataSerialiser.load(file);
		loadFromJsonString(jsonString);
	}
	
	private void loadFromJsonString(final String jsonString) {
		final JSONObject jsonObject = ApplicationBase.getJSONMapper().readValue(jsonString, JSONObject.class);
		final String statusString = jsonObject.optString("Status", "");
		// If Status is missing, the empty default makes valueOf throw IllegalArgumentException.
		// Missing text fields load as "".
		_status = MessageRecipientStatus.valueOf(statusString);
		// This pattern must match the one in saveToJsonString, or saved files will not read back.
		_sentAt = DateTimeUtility.fromJson(jsonObject, "SentAt", "yyyy/MM/dd HH:mm:ss");
		_to = jsonObject.optString("To", "");
		_from = jsonObject.optString("From", "");
		_subject = jsonObject.optString("Subject", "");
		_content = jsonObject.optString("Content", "");
	}
	
	/**
	 * A status must be set first, because _status.toString() throws on null.
	 */
	private String saveToJsonString() throws JSONException {
		final JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("Status", _status.toString());
		jsonObject.put("SentAt", _sentAt != null ? _sentAt.d("yyyy/MM/dd HH:mm:ss") : null);
		jsonObject.put("To", _to);
		jsonObject.put("From", _from);
		jsonObject.put("Subject", _subject);
		jsonObject.put("Content", _content);
		
		return ApplicationBase.getJSONMapper().writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject);
	}
	
	public void delete() {
		// This path must match the one built in save, or the file is left behind.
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
	
	public c_2 getSentAt() {
		return _sentAt;
	}
	
	/**
	 * Returns only the time when the message was sent on the current day. Below the j_2.v
	 * threshold it uses weekday and time, and otherwise the date. A sent-at value must have been
	 * set, or the first field read throws NullPointerException.
	 */
	public String getSentAtText() {
		final d_2 sentAt = getSentAt();
		final n_2 sentAtDate = new n_2(sentAt.n, sentAt.o);
		final d_2 now = new c_2();
		final n_2 today = new n_2(now.n, now.o);
		
		final d_2 sentAtStartOfDay = sentAtDate.i();
		final d_2 todayStartOfDay = today.i();
		final i8.a_2 chronology = sentAtStartOfDay.a();
		f_2 duration = j_2.a((chronology == null ? o_2.P() : chronology).h().c(todayStartOfDay.n, sentAtStartOfDay.n));
		
		// Use the number of days regardless of direction
		if (duration.n < 0) {
			// Negating Integer.MIN_VALUE overflows an int, so it is widened to long and checked:
			// -2147483648 * -1 = 2147483648, which is above Integer.MAX_VALUE.
			final int days = duration.n;
			final long negated = (long) days * -1;
			if (negated < Integer.MIN_VALUE || negated > Integer.MAX_VALUE) {
				throw new ArithmeticException("Multiplication overflows an int: " + days + " * -1");
			}
			duration = j_2.a((int) negated);
		}
		
		if (sentAtDate.a(today) == 0) {
			final d_2 sentAtForTime = getSentAt();
			final p_2 sentAtTime = new p_2(sentAtForTime.n, sentAtForTime.o);
			return m8.a_2.a("HH:mm").b(sentAtTime);
		} else if (duration.n < j_2.v.n) {
			return getSentAt().d("E HH:mm");
		} else {
			return m8.a_2.a("d MMM yyyy").b(sentAtDate);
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
	
	public void setSentAt(final c_2 sentAt) {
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
