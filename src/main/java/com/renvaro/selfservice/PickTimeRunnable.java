/*
 * Runs on the UI thread, posted by TaskHost.pickTime: it reads hour and minute from timeValue and
 * opens a 24-hour TimePickerDialog whose TimeSetListener keeps this runnable for its callback,
 * interval and user state.
 */
package com.renvaro.selfservice;

import android.app.TimePickerDialog;

import org.json.JSONObject;

import org.joda.time.DateTime;

/**
 * Shows a time picker preset to the hour and minute of the given value. The listener sends the
 * result.
 */
class PickTimeRunnable implements Runnable {
   final TaskHost host;
   /**
    * Holds "callback" and "interval", which TimeSetListener reads once a time is set.
    */
   final JSONObject parameters;
   final String userState;
   final DateTime timeValue;

   public PickTimeRunnable(TaskHost outer, JSONObject parameters, String userState, DateTime timeValue) {
      this.host = outer;
      this.parameters = parameters;
      this.userState = userState;
      this.timeValue = timeValue;
   }

   @Override
   public void run() {
      TaskActivity activity = host.activity;
      TimeSetListener listener = new TimeSetListener(this);
      int hour = timeValue.getChronology().hourOfDay().get(timeValue.getMillis());
      // For a value of 14:35:20 the dialog opens at 14 and 35; the seconds are dropped.
      int minute = timeValue.getChronology().minuteOfHour().get(timeValue.getMillis());
      // True selects the 24-hour view, which matches the "HH" in the reply.
      new TimePickerDialog(activity, listener, hour, minute, true).show();
   }
}
