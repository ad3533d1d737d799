/*
 * Holds the date from the first picker step and, together with the time set here, builds the
 * reply. It reaches the activity, callback, user state and rounding interval through the same
 * PickDateTimeRunnable.
 */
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
class DateTimeTimeSetListener implements TimePickerDialog.OnTimeSetListener {
   final DateTimeDateSetListener dateListener;
   /**
    * The month is stored zero-based, as the picker gave it, and is shifted only when the value is
    * built.
    */
   final int year;
   final int month;
   final int dayOfMonth;

   public DateTimeTimeSetListener(DateTimeDateSetListener outer, int year, int month, int dayOfMonth) {
      this.dateListener = outer;
      this.year = year;
      this.month = month;
      this.dayOfMonth = dayOfMonth;
   }

   @Override
   public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
      try {
         PickDateTimeRunnable runnable = dateListener.runnable;
         TaskActivity activity = runnable.host.activity;
         // A missing "callback" or "interval" throws JSONException, which is only logged, so no
         // reply is sent.
         String callback = runnable.parameters.getString("callback");
         String userState = dateListener.runnable.userState;
         // The DateTime is built with zero seconds, then rounded by the activity to the "interval"
         // parameter before formatting. HH is the 24-hour hour, so 2 pm reads 14.
         JSONObject response = new JSONObject();
         // The picker's month is zero-based
         response.put("value", dateListener.runnable.host.activity.roundDateTime(new DateTime(year, month + 1, dayOfMonth, hourOfDay, minute),
               dateListener.runnable.parameters.getInt("interval")).toString("yyyy/MM/dd HH:mm:ss"));
         activity.invokeResponseScript(callback, userState, response);
      } catch (JSONException e) {
         EventLog.logException(e);
      }
   }
}
