package com.renvaro.selfservice;

import com.renvaro.utilities.EventLog;

import org.json.JSONObject;

class TaskActivity$7$2 implements Runnable {
   final TaskActivity$7 this$1;
   final JSONObject val$parameters;

   public TaskActivity$7$2(TaskActivity$7 outer, JSONObject parameters) {
      this.this$1 = outer;
      this.val$parameters = parameters;
   }

   @Override
   public void run() {
      // Saves the "data" object, completes the task and closes the activity. On any exception the
      // message is shown in a dialog and the activity stays open.
      try {
         this$1.this$0._task.getWorkingTask().save(val$parameters.optJSONObject("data"));
         this$1.this$0._task.complete();
         this$1.this$0.finish();
      } catch (Exception e) {
         EventLog.logException(e);
         this$1.this$0.showDialog(e.getMessage(), this$1.this$0.getString(R.string.dialog_ok_button_text), null);
      }
   }
}
