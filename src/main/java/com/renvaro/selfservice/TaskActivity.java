/*
 * onCreate builds the task from the intent, then opens the form page in a WebView with a TaskHost
 * bound under ScriptInterfaceName. TaskHost and its helpers keep this activity, read _task and
 * _request, and call the dialog methods and invokeResponseScript, each of which posts its work to
 * the UI thread, so callers on any thread can use them.
 */
package com.renvaro.selfservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.renvaro.business.FormManager;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.forms.TaskWithData;
import com.renvaro.business.tasks.Task;
import com.renvaro.business.tasks.TaskEventCommsRequest;
import com.renvaro.business.tasks.TaskManager;
import com.renvaro.utilities.EventLog;

import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * The task form screen: creates a task for the form named by the "FormId" extra, seeded with the
 * "InitialData" JSON, and shows the form's page. The page's script calls TaskHost through
 * the "taskHost" object and gets its answers through invokeResponseScript.
 */
public class TaskActivity extends Activity {
    public static final String ScriptInterfaceName = "taskHost";

    /**
     * Set only in onCreate; stays null when opening fails.
     */
    Task _task;
    /**
     * The request most recently sent by TaskHost.sendRequest, replaced by each new one and read by
     * RequestSentListener.
     */
    TaskEventCommsRequest _request;
    WebView _webView;
    /**
     * Created on first use and then reused; touched only inside posted runnables, so only on the
     * UI thread.
     */
    private ProgressDialog _updatingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _webView = new WebView(this);
        setContentView(_webView);
        try {
            // An extra of another type throws ClassCastException here, which the catch below turns
            // into the error dialog.
            UUID formId = (UUID) getIntent().getSerializableExtra("FormId");
            String formUrl = Uri.fromFile(FormManager.getInstance().getWorkingFormDefinitionFileName(formId)).toString();
            String initialData = getIntent().getStringExtra("InitialData");
            // Without "InitialData" the task starts from an empty TaskWithData; form and user
            // names already given are kept, and only missing ones are filled in below.
            TaskWithData data = initialData == null ? new TaskWithData() : TaskWithData.loadFromJsonString(initialData);
            data.setFormTypeId(formId);
            if (data.getFormTypeName() == null) {
                data.setFormTypeName(FormManager.getInstance().getFormName(formId));
            }
            if (data.getUserName() == null && NewAuthenticator.getInstance().getCurrentCredentials() != null) {
                data.setUserName(NewAuthenticator.getInstance().getCurrentCredentials().getUserName());
            }
            _task = new TaskManager().createTask(data);
            _task.getWorkingTask();

            // Script is enabled and the interface added before loadUrl, so the page's script finds
            // taskHost as it runs.
            _webView.getSettings().setJavaScriptEnabled(true);
            _webView.addJavascriptInterface(new TaskHost(this), ScriptInterfaceName);
            _webView.loadUrl(formUrl);
        } catch (Exception e) {
            EventLog.logException(e, "The task could not be opened");
            showDialog(e.getMessage(), getString(R.string.dialog_ok_button_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((Application) getApplication()).checkIfInactivityPasswordPromptRequired(this);
    }

    void showDialog(final String message, final String okText, final DialogInterface.OnClickListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(TaskActivity.this).setMessage(message).setPositiveButton(okText, listener).show();
            }
        });
    }

    void showUpdatingDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_updatingDialog == null) {
                    _updatingDialog = new ProgressDialog(TaskActivity.this);
                    _updatingDialog.setCancelable(false);
                }
                _updatingDialog.setMessage(message);
                _updatingDialog.show();
            }
        });
    }

    void hideDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_updatingDialog != null) {
                    _updatingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Calls the page's script function callback(userState, response).
     */
    void invokeResponseScript(String callback, String userState, JSONObject response) {
        // userState is quoted as a JavaScript string and response is inserted as JSON text, so
        // callback "done", state "a" and {"result":"Failed"} give done("a", {"result":"Failed"});
        final String script = callback + "(" + JSONObject.quote(userState) + ", " + response + ");";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Rounds the time to the nearest multiple of intervalMinutes (seconds dropped); an interval
     * below 2 only drops the seconds.
     */
    DateTime roundDateTime(DateTime value, int intervalMinutes) {
        // With interval 15 at 10:38:45, the minute floor drops the seconds, the hour floor gives
        // 10:00, and 38/15 = 2.53 rounds to 3, so 45 minutes are added: 10:45:00.
        long minute = value.getChronology().minuteOfHour().roundFloor(value.getMillis());
        if (intervalMinutes < 2) {
            return value.withMillis(minute);
        }
        long hour = value.getChronology().hourOfDay().roundFloor(value.getMillis());
        int minutes = value.getChronology().minuteOfHour().get(value.getMillis());
        // At 10:53 with interval 15, 3.53 rounds to 4 and 60 minutes are added to 10:00, so the
        // result rolls over to 11:00.
        int rounded = Math.round(minutes / (float) intervalMinutes) * intervalMinutes;
        return value.withMillis(value.getChronology().minutes().add(hour, rounded));
    }
}
