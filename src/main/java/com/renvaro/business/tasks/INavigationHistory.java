/*
 * Read-only list of visited form page entries that Task hands out as a snapshot and takes back to
 * store.
 */
package com.renvaro.business.tasks;

import java.util.List;

/**
 * The pages of a task's form visited so far, oldest first, stored with the task so that reopening
 * it returns to where the user left off.
 */
public interface INavigationHistory {
    List<String> getEntries();
}
