package com.renvaro.business.tasks;

/**
 * Life cycle of a task on the device: created, being worked on, completed and its completion
 * event queued, then sent to the task queue.
 */
public enum TaskStatus {
    New,
    InProgress,
    Completed,
    Sent
}
