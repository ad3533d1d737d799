package com.renvaro.selfservice;

import android.app.TimePickerDialog;

import org.json.JSONObject;

import org.joda.time.DateTime;

/**
 * Shows a time picker preset to the hour and minute of the given value. The listener sends the
 * result.
 */
class TaskActivity$7$6 implements Runnable {
   final TaskActivity$7 this$1;
   final JSONObject val$parameters;
   final String val$userState;
   final DateTime val$timeValue;

   public TaskActivity$7$6(TaskActivity$7 outer, JSONObject parameters, String userState, DateTime timeValue) {
      this.this$1 = outer;
      this.val$parameters = parameters;
      this.val$userState = userState;
      this.val$timeValue = timeValue;
   }

   @Override
   public void run() {
      TaskActivity activity = this$1.this$0;
      TaskActivity$7$6$1 listener = new TaskActivity$7$6$1(this);
      int hour = val$timeValue.getChronology().hourOfDay().get(val$timeValue.getMillis());
      int minute = val$timeValue.getChronology().minuteOfHour().get(val$timeValue.getMillis());
      // True selects the 24-hour view, which matches the "HH" in the reply.
      new TimePickerDialog(activity, listener, hour, minute, true).show();
   }
}
