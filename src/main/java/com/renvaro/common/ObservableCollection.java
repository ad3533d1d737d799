/*
 * Wraps an ArrayList as an AbstractList and overrides only get, size, add(int, T) and remove(int).
 * Every change that AbstractList builds on those, such as add, addAll, clear or an iterator's
 * remove, passes through them and raises one event per item. For example, clear on three items
 * fires three Remove events.
 */
package com.renvaro.common;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that tells its CollectionChangedListeners, on the changing thread, about every added
 * or removed item. Not synchronised: callers share one lock.
 */
public class ObservableCollection<T> extends AbstractList<T> {
    private final List<T> _items = new ArrayList<>();
    /**
     * Anonymous support whose per-listener delivery calls onCollectionChanged.
     */
    private final EventListenerSupportBase<CollectionChangedListener, NotifyCollectionChangedEventObject> _listeners =
            new EventListenerSupportBase<CollectionChangedListener, NotifyCollectionChangedEventObject>() {
                @Override
                public void fireEvent(CollectionChangedListener listener, NotifyCollectionChangedEventObject e) {
                    listener.onCollectionChanged(e);
                }
            };

    public void registerCollectionChangedListener(CollectionChangedListener listener) {
        _listeners.registerListener(listener);
    }

    @Override
    public T get(int index) {
        return _items.get(index);
    }

    @Override
    public int size() {
        return _items.size();
    }

    @Override
    public void add(int index, T item) {
        _items.add(index, item);
        // Bumping modCount keeps AbstractList's iterators fail-fast: an iterator opened before
        // this change throws ConcurrentModificationException on its next step.
        modCount++;
        fire(NotifyCollectionChangedAction.Add);
    }

    @Override
    public T remove(int index) {
        T removed = _items.remove(index);
        modCount++;
        fire(NotifyCollectionChangedAction.Remove);
        return removed;
    }

    private void fire(NotifyCollectionChangedAction action) {
        // Skips building the event object when nobody is listening.
        if (_listeners.hasListeners()) {
            _listeners.fireEvent(new NotifyCollectionChangedEventObject(this, action));
        }
    }
}
