package com.renvaro.selfservice;

import com.renvaro.utilities.EventLog;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

class TaskActivity$7$6$1 implements TimePickerDialog.OnTimeSetListener {
   final TaskActivity$7$6 this$2;

   public TaskActivity$7$6$1(TaskActivity$7$6 outer) {
      this.this$2 = outer;
   }

   @Override
   public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
      try {
         TaskActivity activity = this$2.this$1.this$0;
         String callback = this$2.val$parameters.getString("callback");
         String userState = this$2.val$userState;
         JSONObject response = new JSONObject();
         // Only the time of day is formatted, so the fixed date 1/1/1 never reaches the script.
         // The time first passes through roundDateTime with the "interval" parameter.
         response.put("value", this$2.this$1.this$0.roundDateTime(new DateTime(1, 1, 1, hourOfDay, minute), this$2.val$parameters.getInt("interval"))
               .toString("HH:mm:ss"));
         activity.invokeResponseScript(callback, userState, response);
      } catch (JSONException e) {
         EventLog.logException(e);
      }
   }
}
