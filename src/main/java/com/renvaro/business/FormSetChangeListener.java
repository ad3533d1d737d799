package com.renvaro.business;

import com.renvaro.common.DataEventObject;

import java.util.EventListener;
import java.util.List;

/**
 * Told when the set of forms changes. A null list means a rescan has started or the cached
 * details were replaced; a list gives the forms found by a completed scan.
 */
public interface FormSetChangeListener extends EventListener {
    void onFormSetChanged(DataEventObject<List<FormDetails>> event);
}
