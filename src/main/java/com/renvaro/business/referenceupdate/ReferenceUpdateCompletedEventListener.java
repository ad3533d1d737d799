/*
 * Called once per run with the same details object that runUpdate returns.
 */
package com.renvaro.business.referenceupdate;

import java.util.EventListener;

/**
 * Told when a reference update run has finished, successfully or not.
 */
public interface ReferenceUpdateCompletedEventListener extends EventListener {
    void onReferenceUpdateCompleted(ReferenceUpdateCompletionDetails details);
}
