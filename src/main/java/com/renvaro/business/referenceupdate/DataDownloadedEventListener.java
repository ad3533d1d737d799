/*
 * Progress callback whose event carries an Integer byte count for one download step.
 */
package com.renvaro.business.referenceupdate;

import com.renvaro.common.DataEventObject;

import java.util.EventListener;

/**
 * Told the number of bytes received by each step of a reference data download.
 */
public interface DataDownloadedEventListener extends EventListener {
    void onDataDownloaded(DataEventObject<Integer> dataEventObject);
}
