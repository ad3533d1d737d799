/*
 * Callback pair fed by ApplicationReadyEventSupport: state text while the app is preparing, then
 * readiness.
 */
package com.renvaro.selfservice;

/**
 * Told of the application's preparation progress and of the moment it is ready for use.
 */
public interface ApplicationReadyListener {
    void onApplicationPreparationStateChange(String status);

    void onApplicationReady();
}
