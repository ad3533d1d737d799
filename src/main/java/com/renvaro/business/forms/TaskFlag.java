/*
 * Three fixed markers; renaming or reordering them changes their name() and ordinal() results.
 */
package com.renvaro.business.forms;

/**
 * Markers a task can carry in the task list.
 */
public enum TaskFlag {
    Urgent,
    ReadOnly,
    Unread
}
