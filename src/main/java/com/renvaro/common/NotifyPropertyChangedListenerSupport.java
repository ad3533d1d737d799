/*
 * Binds the generic listener support to PropertyChangedListener, so delivering an event to one
 * listener means calling its onPropertyChanged with that PropertyChangeEvent.
 */
package com.renvaro.common;

import java.beans.PropertyChangeEvent;

/**
 * Delivers property change events to PropertyChangedListeners.
 */
public class NotifyPropertyChangedListenerSupport
        extends EventListenerSupportBase<PropertyChangedListener, PropertyChangeEvent> {
    @Override
    public void fireEvent(PropertyChangedListener listener, PropertyChangeEvent event) {
        listener.onPropertyChanged(event);
    }
}
