/*
 * Runs on the UI thread, posted by TaskHost.pickDateTime: it presets a DatePickerDialog from
 * dateTimeValue and gives it a DateTimeDateSetListener that keeps this runnable, so the later
 * steps can read its fields, parameters and user state.
 */
package com.renvaro.selfservice;

import android.app.DatePickerDialog;

import org.json.JSONObject;

import org.joda.time.DateTime;

/**
 * First step of a two-step date and time pick. It shows a date picker preset to the given value.
 */
class PickDateTimeRunnable implements Runnable {
   final TaskHost host;
   final JSONObject parameters;
   final String userState;
   /**
    * Never null when built by TaskHost, which falls back to the current time; its time of day is
    * not shown in this step.
    */
   final DateTime dateTimeValue;
   final DateTime dateTimeMinDateValue;
   final DateTime dateTimeMaxDateValue;

   public PickDateTimeRunnable(TaskHost outer, JSONObject parameters, String userState, DateTime dateTimeValue, DateTime dateTimeMinDateValue, DateTime dateTimeMaxDateValue) {
      this.host = outer;
      this.parameters = parameters;
      this.userState = userState;
      this.dateTimeValue = dateTimeValue;
      this.dateTimeMinDateValue = dateTimeMinDateValue;
      this.dateTimeMaxDateValue = dateTimeMaxDateValue;
   }

   @Override
   public void run() {
      TaskActivity activity = host.activity;
      DateTimeDateSetListener listener = new DateTimeDateSetListener(this);
      int year = dateTimeValue.getChronology().year().get(dateTimeValue.getMillis());
      // The picker's month is zero-based
      int month = dateTimeValue.getChronology().monthOfYear().get(dateTimeValue.getMillis()) - 1;
      int day = dateTimeValue.getChronology().dayOfMonth().get(dateTimeValue.getMillis());
      // A value in December gives monthOfYear 12 and reaches the dialog as month 11.
      DatePickerDialog dialog = new DatePickerDialog(activity, listener, year, month, day);
      // The bounds apply only to the date picker. The time picker that follows takes no limits, so
      // only the calendar day is bounded.
      if (dateTimeMinDateValue != null) {
         dialog.getDatePicker().setMinDate(dateTimeMinDateValue.getMillis());
      }
      if (dateTimeMaxDateValue != null) {
         dialog.getDatePicker().setMaxDate(dateTimeMaxDateValue.getMillis());
      }
      // Only the date step is shown here; nothing in this class opens the time picker.
      dialog.show();
   }
}
