/*
 * Runs on the UI thread, posted by TaskHost.pickDate: it presets a DatePickerDialog from the
 * fields of dateValue and gives it a DateSetListener that keeps this runnable, so the listener can
 * later read the callback parameters and user state from it.
 */
package com.renvaro.selfservice;

import android.app.DatePickerDialog;

import org.json.JSONObject;

import org.joda.time.DateTime;

/**
 * Shows a date picker preset to the given value and optionally bounded by a minimum and a maximum.
 * The choice goes to the listener.
 */
class PickDateRunnable implements Runnable {
   final TaskHost host;
   final JSONObject parameters;
   final String userState;
   /**
    * Never null when built by TaskHost, which falls back to the current time.
    */
   final DateTime dateValue;
   final DateTime dateMinDateValue;
   final DateTime dateMaxDateValue;

   public PickDateRunnable(TaskHost outer, JSONObject parameters, String userState, DateTime dateValue, DateTime dateMinDateValue, DateTime dateMaxDateValue) {
      this.host = outer;
      this.parameters = parameters;
      this.userState = userState;
      this.dateValue = dateValue;
      this.dateMinDateValue = dateMinDateValue;
      this.dateMaxDateValue = dateMaxDateValue;
   }

   @Override
   public void run() {
      TaskActivity activity = host.activity;
      DateSetListener listener = new DateSetListener(this);
      // Fields are read from millis through the value's own chronology.
      int year = dateValue.getChronology().year().get(dateValue.getMillis());
      // The picker's month is zero-based
      int month = dateValue.getChronology().monthOfYear().get(dateValue.getMillis()) - 1;
      int day = dateValue.getChronology().dayOfMonth().get(dateValue.getMillis());
      // Year, zero-based month and day go in unchanged: a value in March gives 3 from monthOfYear
      // and reaches the dialog as month 2.
      DatePickerDialog dialog = new DatePickerDialog(activity, listener, year, month, day);
      // A null bound leaves that side of the picker open. The picker takes each bound as epoch
      // millis.
      if (dateMinDateValue != null) {
         // The whole millis value is passed, so the bound's time of day goes with it.
         dialog.getDatePicker().setMinDate(dateMinDateValue.getMillis());
      }
      if (dateMaxDateValue != null) {
         dialog.getDatePicker().setMaxDate(dateMaxDateValue.getMillis());
      }
      dialog.show();
   }
}
