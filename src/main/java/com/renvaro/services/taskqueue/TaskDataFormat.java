/*
 * The two formats a task's content can be declared in; Json is the TaskData default.
 */
package com.renvaro.services.taskqueue;

/**
 * Format of the content of a task message.
 */
public enum TaskDataFormat {
    Json,
    Xml
}
