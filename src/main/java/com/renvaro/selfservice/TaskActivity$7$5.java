package com.renvaro.selfservice;

import android.app.DatePickerDialog;

import org.json.JSONObject;

import org.joda.time.DateTime;

/**
 * Shows a date picker preset to the given value and optionally bounded by a minimum and a maximum.
 * The choice goes to the listener.
 */
class TaskActivity$7$5 implements Runnable {
   final TaskActivity$7 this$1;
   final JSONObject val$parameters;
   final String val$userState;
   final DateTime val$dateValue;
   final DateTime val$dateMinDateValue;
   final DateTime val$dateMaxDateValue;

   public TaskActivity$7$5(TaskActivity$7 outer, JSONObject parameters, String userState, DateTime dateValue, DateTime dateMinDateValue, DateTime dateMaxDateValue) {
      this.this$1 = outer;
      this.val$parameters = parameters;
      this.val$userState = userState;
      this.val$dateValue = dateValue;
      this.val$dateMinDateValue = dateMinDateValue;
      this.val$dateMaxDateValue = dateMaxDateValue;
   }

   @Override
   public void run() {
      TaskActivity activity = this$1.this$0;
      TaskActivity$7$5$1 listener = new TaskActivity$7$5$1(this);
      // Fields are read from millis through the value's own chronology.
      int year = val$dateValue.getChronology().year().get(val$dateValue.getMillis());
      // The picker's month is zero-based
      int month = val$dateValue.getChronology().monthOfYear().get(val$dateValue.getMillis()) - 1;
      int day = val$dateValue.getChronology().dayOfMonth().get(val$dateValue.getMillis());
      DatePickerDialog dialog = new DatePickerDialog(activity, listener, year, month, day);
      // A null bound leaves that side of the picker open. The picker takes each bound as epoch
      // millis.
      if (val$dateMinDateValue != null) {
         dialog.getDatePicker().setMinDate(val$dateMinDateValue.getMillis());
      }
      if (val$dateMaxDateValue != null) {
         dialog.getDatePicker().setMaxDate(val$dateMaxDateValue.getMillis());
      }
      dialog.show();
   }
}
