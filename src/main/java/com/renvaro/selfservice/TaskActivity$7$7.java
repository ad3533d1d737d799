package com.renvaro.selfservice;

import android.app.DatePickerDialog;

import datetime.DateTimeValue;

import org.json.JSONObject;

/**
 * First step of a two-step date and time pick. It shows a date picker preset to the given value.
 */
class TaskActivity$7$7 implements Runnable {
   final TaskActivity$7 this$1;
   final JSONObject val$parameters;
   final String val$userState;
   final DateTimeValue val$dateTimeValue;
   final DateTimeValue val$dateTimeMinDateValue;
   final DateTimeValue val$dateTimeMaxDateValue;

   public TaskActivity$7$7(TaskActivity$7 outer, JSONObject parameters, String userState, DateTimeValue dateTimeValue, DateTimeValue dateTimeMinDateValue, DateTimeValue dateTimeMaxDateValue) {
      this.this$1 = outer;
      this.val$parameters = parameters;
      this.val$userState = userState;
      this.val$dateTimeValue = dateTimeValue;
      this.val$dateTimeMinDateValue = dateTimeMinDateValue;
      this.val$dateTimeMaxDateValue = dateTimeMaxDateValue;
   }

   @Override
   public void run() {
      TaskActivity activity = this$1.this$0;
      TaskActivity$7$7$1 listener = new TaskActivity$7$7$1(this);
      int year = val$dateTimeValue.chronology.year().get(val$dateTimeValue.millis);
      // The picker's month is zero-based
      int month = val$dateTimeValue.chronology.monthOfYear().get(val$dateTimeValue.millis) - 1;
      int day = val$dateTimeValue.chronology.dayOfMonth().get(val$dateTimeValue.millis);
      DatePickerDialog dialog = new DatePickerDialog(activity, listener, year, month, day);
      // The bounds apply only to the date picker. The time picker that follows takes no limits, so
      // only the calendar day is bounded.
      if (val$dateTimeMinDateValue != null) {
         dialog.getDatePicker().setMinDate(val$dateTimeMinDateValue.millis);
      }
      if (val$dateTimeMaxDateValue != null) {
         dialog.getDatePicker().setMaxDate(val$dateTimeMaxDateValue.millis);
      }
      dialog.show();
   }
}
