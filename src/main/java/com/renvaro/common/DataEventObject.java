/*
 * EventObject subclass that carries one immutable value of type T along with the event source.
 */
package com.renvaro.common;

import java.util.EventObject;

/**
 * An event carrying one value.
 */
public class DataEventObject<T> extends EventObject {
    private final T _data;

    public DataEventObject(Object source, T data) {
        super(source);
        _data = data;
    }

    public T getData() {
        return _data;
    }
}
