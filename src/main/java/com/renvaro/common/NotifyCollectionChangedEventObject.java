package com.renvaro.common;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

/**
 * Describes a change to a collection: the action, the items added and the items removed.
 */
public class NotifyCollectionChangedEventObject extends EventObject {
    private final NotifyCollectionChangedAction _action;
    private final List<?> _newItems;
    private final List<?> _oldItems;

    public NotifyCollectionChangedEventObject(Object source, NotifyCollectionChangedAction action,
                                              List<?> newItems, List<?> oldItems) {
        super(source);
        _action = action;
        _newItems = newItems == null ? Collections.emptyList() : newItems;
        _oldItems = oldItems == null ? Collections.emptyList() : oldItems;
    }

    public NotifyCollectionChangedAction getAction() {
        return _action;
    }

    public List<?> getNewItems() {
        return _newItems;
    }

    public List<?> getOldItems() {
        return _oldItems;
    }
}
