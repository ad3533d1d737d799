package com.renvaro.selfservice;

import com.renvaro.utilities.EventLog;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the picked date to the script callback as "yyyy/MM/dd" with the time set to 00:00.
 */
class TaskActivity$7$5$1 implements DatePickerDialog.OnDateSetListener {
   final TaskActivity$7$5 this$2;

   public TaskActivity$7$5$1(TaskActivity$7$5 outer) {
      this.this$2 = outer;
   }

   @Override
   public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
      try {
         TaskActivity activity = this$2.this$1.this$0;
         String callback = this$2.val$parameters.getString("callback");
         String userState = this$2.val$userState;
         // For example, March arrives as month 2 and is sent as "03".
         JSONObject response = new JSONObject();
         // The picker's month is zero-based
         response.put("value", new DateTime(year, month + 1, dayOfMonth, 0, 0).toString("yyyy/MM/dd"));
         activity.invokeResponseScript(callback, userState, response);
      } catch (JSONException e) {
         EventLog.logException(e);
      }
   }
}
