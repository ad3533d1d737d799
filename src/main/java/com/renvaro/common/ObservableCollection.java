package com.renvaro.common;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list that tells its CollectionChangedListeners, on the changing thread, about every added,
 * removed or replaced item and about clearing. Not synchronised: callers share one lock.
 */
public class ObservableCollection<T> extends AbstractList<T> {
    private final List<T> _items = new ArrayList<>();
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
        modCount++;
        fire(NotifyCollectionChangedAction.Add, Collections.singletonList(item), null);
    }

    @Override
    public T remove(int index) {
        T removed = _items.remove(index);
        modCount++;
        fire(NotifyCollectionChangedAction.Remove, null, Collections.singletonList(removed));
        return removed;
    }

    @Override
    public T set(int index, T item) {
        T replaced = _items.set(index, item);
        fire(NotifyCollectionChangedAction.Replace, Collections.singletonList(item),
                Collections.singletonList(replaced));
        return replaced;
    }

    @Override
    public void clear() {
        List<T> removed = new ArrayList<>(_items);
        _items.clear();
        modCount++;
        fire(NotifyCollectionChangedAction.Reset, null, removed);
    }

    private void fire(NotifyCollectionChangedAction action, List<T> newItems, List<T> oldItems) {
        if (_listeners.hasListeners()) {
            _listeners.fireEvent(new NotifyCollectionChangedEventObject(this, action, newItems, oldItems));
        }
    }
}
