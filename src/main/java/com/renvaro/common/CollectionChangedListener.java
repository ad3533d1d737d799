/*
 * Callback for collection changes; the event object describes what changed.
 */
package com.renvaro.common;

/**
 * Told when the content of an ObservableCollection changes.
 */
public interface CollectionChangedListener {
    void onCollectionChanged(NotifyCollectionChangedEventObject e);
}
