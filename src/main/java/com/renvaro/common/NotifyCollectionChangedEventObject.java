/*
 * Event passed to collection-change listeners. The source is the changed collection and the action
 * tells an add from a remove; no item or index is carried.
 */
package com.renvaro.common;

import java.util.EventObject;

/**
 * Describes a change to a collection by its action.
 */
public class NotifyCollectionChangedEventObject extends EventObject {
    private final NotifyCollectionChangedAction _action;

    public NotifyCollectionChangedEventObject(Object source, NotifyCollectionChangedAction action) {
        super(source);
        _action = action;
    }

    public NotifyCollectionChangedAction getAction() {
        return _action;
    }
}
