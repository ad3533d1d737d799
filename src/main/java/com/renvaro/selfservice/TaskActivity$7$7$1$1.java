package com.renvaro.selfservice;

import com.renvaro.utilities.EventLog;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of the date-time pick. It joins the date from the first step with the chosen time and
 * sends "yyyy/MM/dd HH:mm:ss" to the callback.
 */
class TaskActivity$7$7$1$1 implements TimePickerDialog.OnTimeSetListener {
   final TaskActivity$7$7$1 this$3;
   /**
    * The month is stored zero-based, as the picker gave it, and is shifted only when the value is
    * built.
    */
   final int val$year;
   final int val$month;
   final int val$dayOfMonth;

   public TaskActivity$7$7$1$1(TaskActivity$7$7$1 outer, int year, int month, int dayOfMonth) {
      this.this$3 = outer;
      this.val$year = year;
      this.val$month = month;
      this.val$dayOfMonth = dayOfMonth;
   }

   @Override
   public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
      try {
         TaskActivity$7$7 runnable = this$3.this$2;
         TaskActivity activity = runnable.this$1.this$0;
         String callback = runnable.val$parameters.getString("callback");
         String userState = this$3.this$2.val$userState;
         JSONObject response = new JSONObject();
         // The picker's month is zero-based
         response.put("value", this$3.this$2.this$1.this$0.roundDateTime(new DateTime(val$year, val$month + 1, val$dayOfMonth, hourOfDay, minute),
               this$3.this$2.val$parameters.getInt("interval")).toString("yyyy/MM/dd HH:mm:ss"));
         activity.invokeResponseScript(callback, userState, response);
      } catch (JSONException e) {
         EventLog.logException(e);
      }
   }
}
