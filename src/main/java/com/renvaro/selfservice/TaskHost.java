/*
 * Bound into the page by TaskActivity, so its @JavascriptInterface methods run on a WebView
 * thread, not the UI thread; each command therefore parses its JSON parameters and posts dialog or
 * completion work through runOnUiThread. The picker runnables and RequestSentListener keep this
 * host and reach the activity through it, and the parsed parameters and user state travel with
 * them to the listener that answers the script.
 */
package com.renvaro.selfservice;

import android.webkit.JavascriptInterface;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.tasks.TaskEventCommsRequest;
import com.renvaro.common.StringUtility;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The commands the task form's script calls (as taskHost.&lt;command&gt;(parametersJson, userState)).
 * Each takes a JSON object of parameters; answers go to the script function named by its
 * "callback" parameter, with the caller's user state. Only getData takes none and returns its answer.
 */
class TaskHost {
   final TaskActivity activity;

   TaskHost(TaskActivity activity) {
      this.activity = activity;
   }

   /**
    * The task's data (as TaskWithData writes it), which the page starts from.
    */
   @JavascriptInterface
   public String getData() throws Exception {
      return activity._task.getWorkingTask().getTaskWithData().saveToJsonString();
   }

   /**
    * Saves "data" into the working task, completes the task and closes the screen.
    */
   @JavascriptInterface
   public void complete(String parametersJson) {
      activity.runOnUiThread(new CompleteTaskRunnable(this, parse(parametersJson)));
   }

   /**
    * Sends "data" as a task event named "messageName"; the script hears the result.
    */
   @JavascriptInterface
   public void sendRequest(String parametersJson, String userState) throws JSONException {
      JSONObject parameters = parse(parametersJson);
      // "messageName" is required, as getString throws JSONException when it is absent, while a
      // missing "data" becomes null.
      TaskEventCommsRequest request = new TaskEventCommsRequest(activity._task, parameters.getString("messageName"),
            parameters.optJSONObject("data"));
      // Stored before sending, replacing any earlier request, because RequestSentListener reads
      // the outcome from this field.
      activity._request = request;
      // The listener is registered before sendAsync, so it is in place when the request completes.
      request.registerRequestSentListener(new RequestSentListener(this, parameters, userState));
      request.sendAsync();
   }

   /**
    * Picks a date ("value", "min", "max" as yyyy/MM/dd).
    */
   @JavascriptInterface
   public void pickDate(String parametersJson, String userState) {
      JSONObject parameters = parse(parametersJson);
      String pattern = "yyyy/MM/dd";
      activity.runOnUiThread(new PickDateRunnable(this, parameters, userState, valueOrNow(parameters, "value", pattern),
            value(parameters, "min", pattern), value(parameters, "max", pattern)));
   }

   /**
    * Picks a time ("value" as HH:mm:ss), rounded to "interval" minutes.
    */
   @JavascriptInterface
   public void pickTime(String parametersJson, String userState) {
      JSONObject parameters = parse(parametersJson);
      // No bounds are read for a time pick.
      activity.runOnUiThread(new PickTimeRunnable(this, parameters, userState, valueOrNow(parameters, "value", "HH:mm:ss")));
   }

   /**
    * Picks a date, then a time ("value", "min", "max" as yyyy/MM/dd HH:mm:ss).
    */
   @JavascriptInterface
   public void pickDateTime(String parametersJson, String userState) {
      JSONObject parameters = parse(parametersJson);
      String pattern = "yyyy/MM/dd HH:mm:ss";
      activity.runOnUiThread(new PickDateTimeRunnable(this, parameters, userState, valueOrNow(parameters, "value", pattern),
            value(parameters, "min", pattern), value(parameters, "max", pattern)));
   }

   private static JSONObject parse(String parametersJson) {
      return ApplicationBase.getJSONMapper().readValue(parametersJson, JSONObject.class);
   }

   private static DateTime value(JSONObject parameters, String key, String pattern) {
      // A missing key and an explicit JSON null both count as absent, as does an empty string
      // below.
      String text = parameters.isNull(key) ? null : parameters.optString(key, null);
      // Text that does not match the pattern makes parseDateTime throw IllegalArgumentException,
      // which reaches the calling command uncaught.
      return StringUtility.isNullOrEmpty(text) ? null : DateTimeFormat.forPattern(pattern).parseDateTime(text);
   }

   private static DateTime valueOrNow(JSONObject parameters, String key, String pattern) {
      DateTime value = value(parameters, key, pattern);
      // An absent value falls back to the current time in the default time zone, so the pickers
      // always open on some value.
      return value == null ? new DateTime() : value;
   }
}
