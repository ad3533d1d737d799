package com.renvaro.selfservice;

/**
 * Marks a handler that LocationCallbackRunnable hands a location to.
 */
public interface ILocationCallbackHandler {
}
