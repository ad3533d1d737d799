/*
 * Four levels in ascending order; EventLog maps each one to an Android Log level.
 */
package com.renvaro.services.logging;

/**
 * Severity of an entry in the application log, lowest first.
 */
public enum LogSeverity {
    Trace,
    Information,
    Warning,
    Error
}
