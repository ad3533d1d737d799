package com.renvaro.business;

import com.renvaro.common.DataEventObject;
import com.renvaro.common.EventListenerSupportBase;

import java.util.List;

/**
 * Keeps the FormSetChangeListeners of the FormManager and delivers form set changes to them.
 */
public class FormSetChangeHandlerSupport
        extends EventListenerSupportBase<FormSetChangeListener, DataEventObject<List<FormDetails>>> {
    @Override
    public void fireEvent(FormSetChangeListener listener, DataEventObject<List<FormDetails>> event) {
        listener.onFormSetChanged(event);
    }
}
