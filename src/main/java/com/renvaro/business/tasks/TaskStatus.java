/*
 * Three states; WorkingTask.save(JSONObject) moves a task from New to InProgress.
 */
package com.renvaro.business.tasks;

/**
 * Life cycle of a task on the device: created, being worked on, completed and its completion
 * event queued.
 */
public enum TaskStatus {
    New,
    InProgress,
    Completed
}
