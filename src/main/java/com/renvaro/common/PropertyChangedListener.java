package com.renvaro.common;

import java.beans.PropertyChangeEvent;

/**
 * Told when a property of an INotifyPropertyChanged object changes.
 */
public interface PropertyChangedListener {
    void onPropertyChanged(PropertyChangeEvent event);
}
