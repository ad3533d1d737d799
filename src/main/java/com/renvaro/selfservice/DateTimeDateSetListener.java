/*
 * First step of the date-and-time pick: it keeps the PickDateTimeRunnable and hands the chosen
 * date to a DateTimeTimeSetListener, which sends the reply. The script therefore hears nothing
 * until a time is set as well.
 */
package com.renvaro.selfservice;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

/**
 * Once a date is chosen, opens a 24-hour time picker preset to the original value's time and
 * carries the chosen date to the next listener.
 */
class DateTimeDateSetListener implements DatePickerDialog.OnDateSetListener {
   final PickDateTimeRunnable runnable;

   public DateTimeDateSetListener(PickDateTimeRunnable outer) {
      this.runnable = outer;
   }

   @Override
   public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
      TaskActivity activity = runnable.host.activity;
      DateTimeTimeSetListener listener = new DateTimeTimeSetListener(this, year, month, dayOfMonth);
      // Hour and minute come from the value's own chronology, so the preset time is the value's
      // time in its own zone.
      int hour = runnable.dateTimeValue.getChronology().hourOfDay().get(runnable.dateTimeValue.getMillis());
      int minute = runnable.dateTimeValue.getChronology().minuteOfHour().get(runnable.dateTimeValue.getMillis());
      new TimePickerDialog(activity, listener, hour, minute, true).show();
   }
}
