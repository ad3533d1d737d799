/*
 * Date-only branch of the picker flow. The listener keeps the PickDateRunnable that opened the
 * dialog and reads the host activity, callback name and user state from it when a date is set.
 */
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
class DateSetListener implements DatePickerDialog.OnDateSetListener {
   final PickDateRunnable runnable;

   public DateSetListener(PickDateRunnable outer) {
      this.runnable = outer;
   }

   @Override
   public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
      try {
         TaskActivity activity = runnable.host.activity;
         // A missing "callback" throws JSONException, which is only logged, so the script gets no
         // reply.
         String callback = runnable.parameters.getString("callback");
         // The user state goes back to the script unchanged with the reply.
         String userState = runnable.userState;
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
