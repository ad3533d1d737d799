/*
 * Runnable carrying a TaskHost and the JSON parameters of one completion request; it reaches the
 * activity and its task through the host.
 */
package com.renvaro.selfservice;

import com.renvaro.utilities.EventLog;

import org.json.JSONObject;

class CompleteTaskRunnable implements Runnable {
   final TaskHost host;
   final JSONObject parameters;

   public CompleteTaskRunnable(TaskHost outer, JSONObject parameters) {
      this.host = outer;
      this.parameters = parameters;
   }

   @Override
   public void run() {
      // Saves the "data" object, completes the task and closes the activity. On any exception the
      // message is shown in a dialog and the activity stays open.
      try {
         // optJSONObject gives null when "data" is missing or not an object, and that null is what
         // save receives.
         host.activity._task.getWorkingTask().save(parameters.optJSONObject("data"));
         // Completing only after a successful save means a failed save leaves the task neither
         // completed nor closed.
         host.activity._task.complete();
         host.activity.finish();
      } catch (Exception e) {
         EventLog.logException(e);
         host.activity.showDialog(e.getMessage(), host.activity.getString(R.string.dialog_ok_button_text), null);
      }
   }
}
