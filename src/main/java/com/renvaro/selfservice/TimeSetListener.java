/*
 * Answers the script when the user sets a time in the dialog opened by PickTimeRunnable: it reads
 * the callback, interval and user state that runnable keeps, rounds the picked hour and minute
 * with TaskActivity.roundDateTime and sends the result as "value".
 */
package com.renvaro.selfservice;

import com.renvaro.utilities.EventLog;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
   final PickTimeRunnable runnable;

   public TimeSetListener(PickTimeRunnable outer) {
      this.runnable = outer;
   }

   @Override
   public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
      try {
         TaskActivity activity = runnable.host.activity;
         // A missing "callback" or "interval" throws JSONException, which is logged, and the
         // script gets no answer.
         String callback = runnable.parameters.getString("callback");
         String userState = runnable.userState;
         JSONObject response = new JSONObject();
         // Only the time of day is formatted, so the fixed date 1/1/1 never reaches the script.
         // The time first passes through roundDateTime with the "interval" parameter.
         response.put("value", runnable.host.activity.roundDateTime(new DateTime(1, 1, 1, hourOfDay, minute), runnable.parameters.getInt("interval"))
               .toString("HH:mm:ss"));
         // With 9:52 picked and interval 15, the script receives {"value":"09:45:00"}.
         activity.invokeResponseScript(callback, userState, response);
      } catch (JSONException e) {
         EventLog.logException(e);
      }
   }
}
