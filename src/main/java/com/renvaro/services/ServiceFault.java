package com.renvaro.services;

/**
 * The ServiceFault detail of a web service fault: an error code and a message.
 */
public class ServiceFault {
    private final int _errorCode;
    private final String _message;

    public ServiceFault(int errorCode, String message) {
        _errorCode = errorCode;
        _message = message;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getMessage() {
        return _message;
    }

    @Override
    public String toString() {
        return _errorCode + ": " + _message;
    }
}
