/*
 * EventObject for events that need no payload and no real source.
 */
package com.renvaro.common;

import java.util.EventObject;

/**
 * An event that carries nothing; its source is a placeholder object.
 */
public class EmptyEventObject extends EventObject {
    public EmptyEventObject() {
        // EventObject does not accept a null source, so a new object stands in.
        super(new Object());
    }
}
