/*
 * Built by TaskHost.sendRequest with the parsed parameters and the user state, and called by the
 * request once it has been sent. It reads the outcome from the activity's _request, the request
 * most recently stored there, then answers the script through invokeResponseScript with a JSON
 * object holding "result" and, on success, "data".
 */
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
class RequestSentListener implements TaskEventRequestSentListener {
   final TaskHost host;
   final JSONObject parameters;
   final String userState;

   public RequestSentListener(TaskHost outer, JSONObject parameters, String userState) {
      this.host = outer;
      this.parameters = parameters;
      this.userState = userState;
   }

   @Override
   public void requestSent() {
      try {
         JSONObject response = new JSONObject();
         // On success the updating dialog stays up and the task data is included. On failure the
         // dialog is hidden and only the result is sent.
         if (host.activity._request.getSucceeded()) {
            TaskActivity activity = host.activity;
            activity.showUpdatingDialog(activity.getString(R.string.updating));
            response.put("data", host.activity._request.getData().getTaskData());
            response.put("result", "Succeeded");
         } else {
            host.activity.hideDialog();
            response.put("result", "Failed");
         }
         // A missing "callback" parameter throws JSONException here, which is logged, and the
         // script gets no answer.
         host.activity.invokeResponseScript(parameters.getString("callback"), userState, response);
      } catch (JSONException e) {
         EventLog.logException(e);
      } catch (IOException e) {
         EventLog.logException(e);
      }
   }
}
