package com.renvaro.selfservice;

import android.app.DatePickerDialog;

import org.json.JSONObject;

import org.joda.time.DateTime;

/**
 * First step of a two-step date and time pick. It shows a date picker preset to the given value.
 */
class TaskActivity$7$7 implements Runnable {
   final TaskActivity$7 this$1;
   final JSONObject val$parameters;
   final String val$userState;
   final DateTime val$dateTimeValue;
   final DateTime val$dateTimeMinDateValue;
   final DateTime val$dateTimeMaxDateValue;

   public TaskActivity$7$7(TaskActivity$7 outer, JSONObject parameters, String userState, DateTime dateTimeValue, DateTime dateTimeMinDateValue, DateTime dateTimeMaxDateValue) {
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
      int year = val$dateTimeValue.getChronology().year().get(val$dateTimeValue.getMillis());
      // The picker's month is zero-based
      int month = val$dateTimeValue.getChronology().monthOfYear().get(val$dateTimeValue.getMillis()) - 1;
      int day = val$dateTimeValue.getChronology().dayOfMonth().get(val$dateTimeValue.getMillis());
      DatePickerDialog dialog = new DatePickerDialog(activity, listener, year, month, day);
      // The bounds apply only to the date picker. The time picker that follows takes no limits, so
      // only the calendar day is bounded.
      if (val$dateTimeMinDateValue != null) {
         dialog.getDatePicker().setMinDate(val$dateTimeMinDateValue.getMillis());
      }
      if (val$dateTimeMaxDateValue != null) {
         dialog.getDatePicker().setMaxDate(val$dateTimeMaxDateValue.getMillis());
      }
      dialog.show();
   }
}
