package com.renvaro.selfservice;

import com.renvaro.business.tasks.TaskEventRequestSentListener;
import com.renvaro.utilities.EventLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the outcome of a sent task event request to the script function named by "callback",
 * passing the caller's user state back unchanged.
 */
class TaskActivity$7$3 implements TaskEventRequestSentListener {
   final TaskActivity$7 this$1;
   final JSONObject val$parameters;
   final String val$userState;

   public TaskActivity$7$3(TaskActivity$7 outer, JSONObject parameters, String userState) {
      this.this$1 = outer;
      this.val$parameters = parameters;
      this.val$userState = userState;
   }

   @Override
   public void requestSent() {
      try {
         JSONObject response = new JSONObject();
         // On success the updating dialog stays up and the task data is included. On failure the
         // dialog is hidden and only the result is sent.
         if (this$1.this$0._request.getSucceeded()) {
            TaskActivity activity = this$1.this$0;
            activity.showUpdatingDialog(activity.getString(R.string.updating));
            response.put("data", this$1.this$0._request.getData().getTaskData());
            response.put("result", "Succeeded");
         } else {
            this$1.this$0.hideDialog();
            response.put("result", "Failed");
         }
         this$1.this$0.invokeResponseScript(val$parameters.getString("callback"), val$userState, response);
      } catch (JSONException e) {
         EventLog.logException(e);
      } catch (IOException e) {
         EventLog.logException(e);
      }
   }
}
