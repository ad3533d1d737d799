package com.renvaro.business;

import i8.c_2;

public class ConnectionHistoryEntry {
	private String _eventName;

	public String getEventName() {
		return _eventName;
	}

	private c_2 _eventTime;

	public c_2 getEventTime() {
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
		_eventTime = new c_2();
	}

	public String getErrorMessage() {
		// Gives an empty string when there is no exception. It can still be null if the exception
		// has no message.
		return _exception == null ? "" : _exception.getMessage();
	}
}
