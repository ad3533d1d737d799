/*
 * Typed registry for download progress listeners.
 */
package com.renvaro.business.referenceupdate;

import com.renvaro.common.DataEventObject;
import com.renvaro.common.EventListenerSupportBase;

/**
 * Keeps the DataDownloadedEventListeners of a download and delivers its events to them.
 */
public class DataDownloadedEventListenerSupport
        extends EventListenerSupportBase<DataDownloadedEventListener, DataEventObject<Integer>> {
    @Override
    public void fireEvent(DataDownloadedEventListener listener, DataEventObject<Integer> event) {
        // Calls the listener's onDataDownloaded with the event object as given, without copying
        // it.
        listener.onDataDownloaded(event);
    }
}
