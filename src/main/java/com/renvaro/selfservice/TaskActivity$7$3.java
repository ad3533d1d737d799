package com.renvaro.selfservice;

import com.renvaro.business.tasks.TaskEventRequestSentListener;
import com.renvaro.utilities.EventLog;

import java.io.IOException;

import json.JsonObject;

import org.json.JSONException;

/**
 * Reports the outcome of a sent task event request to the script function named by "callback",
 * passing the caller's user state back unchanged.
 */
class TaskActivity$7$3 implements TaskEventRequestSentListener {
   final TaskActivity$7 this$1;
   final JsonObject val$parameters;
   final String val$userState;

   public TaskActivity$7$3(TaskActivity$7 outer, JsonObject parameters, String userState) {
      this.this$1 = outer;
      this.val$parameters = parameters;
      this.val$userState = userState;
   }

   @Override
   public void requestSent() {
      try {
         JsonObject response = new JsonObject();
         // On success the updating dialog stays up and the task data is included. On failure the
         // dialog is hidden and only the result is sent.
         if (this$1.this$0._request.getSucceeded()) {
            TaskActivity activity = this$1.this$0;
            activity.showUpdatingDialog(activity.getString(R.string.updating));
            response.put(this$1.this$0._request.getData().getTaskData(), "data");
            response.put("Succeeded", "result");
         } else {
            this$1.this$0.hideDialog();
            response.put("Failed", "result");
         }
         this$1.this$0.invokeResponseScript(val$parameters.getString("callback"), val$userState, response);
      } catch (JSONException e) {
         EventLog.logException(e);
      } catch (IOException e) {
         EventLog.logException(e);
      }
   }
}
