/*
 * Three states, one for each stage of a download.
 */
package com.renvaro.business.tasks;

/**
 * Download state of a task resource.
 */
public enum TaskResourceStatus {
    NotDownloaded,
    Downloading,
    Downloaded
}
