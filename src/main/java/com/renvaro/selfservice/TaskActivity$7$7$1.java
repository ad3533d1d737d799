package com.renvaro.selfservice;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

/**
 * Once a date is chosen, opens a 24-hour time picker preset to the original value's time and
 * carries the chosen date to the next listener.
 */
class TaskActivity$7$7$1 implements DatePickerDialog.OnDateSetListener {
   final TaskActivity$7$7 this$2;

   public TaskActivity$7$7$1(TaskActivity$7$7 outer) {
      this.this$2 = outer;
   }

   @Override
   public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
      TaskActivity activity = this$2.this$1.this$0;
      TaskActivity$7$7$1$1 listener = new TaskActivity$7$7$1$1(this, year, month, dayOfMonth);
      int hour = this$2.val$dateTimeValue.getChronology().hourOfDay().get(this$2.val$dateTimeValue.getMillis());
      int minute = this$2.val$dateTimeValue.getChronology().minuteOfHour().get(this$2.val$dateTimeValue.getMillis());
      new TimePickerDialog(activity, listener, hour, minute, true).show();
   }
}
