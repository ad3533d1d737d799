package com.renvaro.business;

import org.joda.time.DateTime;

public class ConnectionHistoryEntry {
	private String _eventName;

	public String getEventName() {
		return _eventName;
	}

	private DateTime _eventTime;

	public DateTime getEventTime() {
		return _eventTime;
	}

	private Throwable _exception;

	public Throwable getException() {
		return _exception;
	}

	public void setException(Throwable value) {
		_exception = value;
	}

	public ConnectionHistoryEntry(String eventName) {
		_eventName = eventName;
		// The time is taken at construction, not when an exception is attached later.
		_eventTime = new DateTime();
	}

	public String getErrorMessage() {
		// Gives an empty string when there is no exception. It can still be null if the exception
		// has no message.
		return _exception == null ? "" : _exception.getMessage();
	}
}
