/*
 * Shows a dialog with current, new and confirm password fields as soon as the object is
 * constructed. Pressing OK validates the input against the application's stored password, then
 * shows a progress dialog and starts a thread. The background step authenticates with the old
 * credentials, changes the password through the identity service and updates the stored
 * credentials. Its result is posted back to the UI thread, which picks a message to show. The
 * canceled flag, progressDialog and exception fields carry state between these steps, and
 * runChangePasswordTask and finishChangePassword expose the private background and UI steps to
 * other classes.
 */
package com.renvaro.selfservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.auth.NewUserCredentials;
import com.renvaro.business.config.ConfigSettings;
import com.renvaro.common.StringUtility;
import com.renvaro.services.FaultException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.identity.AuthenticationDetails;
import com.renvaro.services.identity.AuthenticationResult;
import com.renvaro.services.identity.AuthenticationResultCode;
import com.renvaro.services.identity.IdentityServiceClient;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;


public class ChangePasswordDialog implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

    /**
     * Padding and margins are passed straight to setPadding and setMargins, so they are in pixels,
     * not density-independent units.
     */
    private static final int FIELD_PADDING = 25;
    private static final int FIELD_MARGIN = 25;
    
    private ProgressDialog progressDialog;
    private final Activity activity;

    /**
     * Boxed flag that the Cancel button and cancel events set to true and that show sets to false.
     * onClickPositiveButton unboxes it, so it relies on show having run first, which the
     * constructor ensures.
     */
    private Boolean canceled;

    private final EditText currentPasswordText;
    private final EditText newPasswordText;
    private final EditText confirmPasswordText;
    private final AlertDialog alertDialog;

    public ChangePasswordDialog(Activity activity) {
        this.activity = activity;

        currentPasswordText = new EditText(activity);
        currentPasswordText.setHint(R.string.change_password_current_password);
        currentPasswordText
                .setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        currentPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        currentPasswordText.setPadding(FIELD_PADDING, FIELD_PADDING, FIELD_PADDING, FIELD_PADDING);
        LinearLayout.LayoutParams currentPasswordParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        currentPasswordParams.setMargins(FIELD_MARGIN, FIELD_MARGIN, FIELD_MARGIN, FIELD_MARGIN);

        currentPasswordText.setLayoutParams(currentPasswordParams);

        newPasswordText = new EditText(activity);
        newPasswordText.setHint(R.string.change_password_new_password);
        newPasswordText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordText.setPadding(FIELD_PADDING, FIELD_PADDING, FIELD_PADDING, FIELD_PADDING);
        LinearLayout.LayoutParams newPasswordParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        // The new and confirm fields have no top margin, so each gap between stacked fields is the
        // 25 pixel bottom margin of the field above rather than 25 + 25 = 50.
        newPasswordParams.setMargins(FIELD_MARGIN, 0, FIELD_MARGIN, FIELD_MARGIN);

        newPasswordText.setLayoutParams(newPasswordParams);

        confirmPasswordText = new EditText(activity);
        confirmPasswordText.setHint(R.string.change_password_confirm_new_password);
        confirmPasswordText
                .setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordText.setPadding(FIELD_PADDING, FIELD_PADDING, FIELD_PADDING, FIELD_PADDING);
        LinearLayout.LayoutParams confirmPasswordParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        confirmPasswordParams.setMargins(FIELD_MARGIN, 0, FIELD_MARGIN, 0);

        confirmPasswordText.setLayoutParams(confirmPasswordParams);

        alertDialog = buildAlertDialog(activity);

        alertDialog.setOnDismissListener(this);
        alertDialog.setOnCancelListener(this);

        // The handler is attached to the button after the dialog is shown, replacing the dialog's
        // default handling that closes on every click. As a result, invalid input leaves the
        // dialog open.
        alertDialog.setOnShowListener(di -> {
            Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> onClickPositiveButton(di));
        });

        show();
    }

    /**
     * Runs the authentication and password change on the calling thread and blocks for the service
     * calls. The boolean result is then posted to the UI thread.
     */
    public static void runChangePasswordTask(ChangePasswordDialog changePasswordDialog, String newPassword, DialogInterface di) {
        changePasswordDialog.postChangePasswordResult(newPassword, di);
    }

    private AlertDialog buildAlertDialog(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(currentPasswordText);
        layout.addView(newPasswordText);
        layout.addView(confirmPasswordText);

        // The positive button gets a null listener here; its real handler is set in the show
        // listener above.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.change_password_change_password).setView(layout)
                .setPositiveButton(R.string.dialog_ok_button_text, null)
                .setNegativeButton(R.string.dialog_cancel_button_text,
                               (di, i) -> canceled = true).create();
    }

    /**
     * Forwards a finished result to the UI-side handling, which dismisses and shows dialogs, so it
     * must be called on the UI thread.
     */
    public static void finishChangePassword(ChangePasswordDialog changePasswordDialog, boolean result, DialogInterface di) {
        changePasswordDialog.finishChangePasswordOnUi(result, di);
    }

    private void changePassword(DialogInterface di, String newPassword) {
        // A new thread is started for each request and no handle to it is kept, so the work cannot
        // be stopped once started.
        new Thread(new ChangePasswordTaskRunnable(this, newPassword, di, 1)).start();
    }

    /**
     * Returns true only when the change call completes. Any exception is logged and kept in
     * exception so the UI step can choose the message. If authentication does not succeed, it
     * returns false with exception left null, which the UI step reports as a connection error.
     */
    private boolean changePasswordDoInBackground(String newPassword) {
        // Cleared first so that a failure from an earlier attempt cannot decide the message for
        // this one.
        exception = null;

        try {
            ConfigSettings configSettings = ConfigSettings.getInstance();
            String tenantId = configSettings.getValueString("TenantId");
            String username = ((Application) activity.getApplication()).getUsername();

            // With tenant T and user U this gives T\U; with no tenant the bare username is used.
            String qualifiedUsername = !StringUtility.isNullOrEmpty(tenantId) ? String.format("%1$s\\%2$s", tenantId, username) : username;

            // This first client has an empty token and is used only to obtain one.
            IdentityServiceClient identityServiceClient = ((Application) activity.getApplication()).getIdentityServiceClient(qualifiedUsername, "");

            String password = ((Application) activity.getApplication()).getPassword();

            String token;

            try {
                AuthenticationDetails authenticationDetails = new AuthenticationDetails();
                authenticationDetails.setUserName(qualifiedUsername);
                authenticationDetails.setPassword(password);
                authenticationDetails.setClientId(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
                authenticationDetails.setClientType("Self Service");
                AuthenticationResult authenticationResult = identityServiceClient.authenticate(authenticationDetails);

                if (authenticationResult.getResultCode() == AuthenticationResultCode.Succeeded) {
                    token = authenticationResult.getResultData();
                } else {
                    return false;
                }
            } catch (ServiceFaultException e) {
                // Fall back to the older user authentication for fault 50012
                if (e.getFault() != null && e.getFault().getErrorCode() == 50012) {
                    // On fault 50012 the older authenticateUser call supplies the token instead.
                    token = identityServiceClient.authenticateUser(qualifiedUsername, password);
                } else {
                    // Any other fault goes to the outer catch, which records it for the error
                    // message.
                    throw e;
                }
            }

            // The change request goes through a second client built with the token just obtained.
            identityServiceClient = ((Application) activity.getApplication()).getIdentityServiceClient(qualifiedUsername, token);

            // Passes the unqualified username, while authentication used the tenant-qualified one.
            identityServiceClient.changePassword(username, password, newPassword);

            final NewAuthenticator authenticator = NewAuthenticator.getInstance();
            final NewUserCredentials userCredentials = authenticator.getCurrentCredentials();

            // Stored credentials are updated only after the service call returns, so a failed
            // change leaves them untouched. A SecurityException here is only printed, and the
            // method still returns true.
            try {
                userCredentials.updatePassword(newPassword);
                userCredentials.updateTokenManually(token);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            return true;
        } catch (Exception e) {
            EventLog.logException(LogSeverity.Error,
                    e);
            exception = e;
            return false;
        }
    }

    /**
     * Set by the background step and read by the UI step, which runs after it through
     * runOnUiThread.
     */
    private Exception exception;

    /**
     * On failure, a fault with code 54021 and a message shows that message. Other
     * ServiceFaultException faults and FaultException show a system error, and anything else,
     * including a false result with no exception, shows a connection error. On success, the input
     * dialog is dismissed and a confirmation is shown.
     */
    private void changePasswordOnPostExecute(boolean changePasswordResult, DialogInterface di) {
        // The progress dialog opened by onClickPositiveButton is dismissed on every outcome.
        progressDialog.dismiss();

        String text = null;
        int resId = -1;

        if (!changePasswordResult) {
            if (exception instanceof ServiceFaultException) {
                ServiceFaultException e = (ServiceFaultException) exception;
                // Fault 54021 carries a message meant for the user
                if (e.getFault() != null && e.getFault().getErrorCode() == 54021 && e.getMessage() != null) {
                    text = e.getMessage();
                } else {
                    resId = R.string.system_error;
                }
            } else if (exception instanceof FaultException) {
                resId = R.string.system_error;
            } else {
                resId = R.string.connection_error_without_data;
            }
        } else {
            // Only success closes the input dialog, so after a failure the user can correct the
            // fields and retry.
            if (di != null)
                di.dismiss();

            resId = R.string.change_password_password_changed;
        }

        // resId stays -1 only in the branch that sets text, so getString never receives -1.
        if (text == null)
            text = activity.getResources().getString(resId);

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog
                .setMessage(text)
                .setPositiveButton(R.string.dialog_ok_button_text, null)
                .setCancelable(false);

        // The result dialog is not cancelable, so it closes only through its OK button.
        dialog.show();
    }

    private void finishChangePasswordOnUi(boolean changePasswordResult, DialogInterface di) {
        changePasswordOnPostExecute(changePasswordResult, di);
    }

    private void postChangePasswordResult(String newPassword, DialogInterface di) {
        boolean result = changePasswordDoInBackground(newPassword);

        // The input dialog is handed on with the result so that success can dismiss it on the UI
        // thread.
        activity.runOnUiThread(new DispatchRunnable(0, this, di, result));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Set when the dialog is cancelled, for example by the back key. A later OK click is then
        // ignored until show resets the flag.
        this.canceled = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Requires the current field to equal the stored password, the confirm field to be non-empty
     * and equal to the new field, and the new field to be non-empty. If the stored password is
     * null, nothing happens.
     */
    public void onClickPositiveButton(DialogInterface dialog) {
        if (!canceled) {
            String currentPassword = currentPasswordText.getText().toString();
            String oldPassword = ((Application) activity.getApplication()).getPassword();

            if (oldPassword != null) {
                // Every failed check sets its error, and the last one wins for focus. For example,
                // a wrong current password plus an empty new field focuses the new field.
                EditText invalidText = null;
                boolean cancel = false;

                if (!oldPassword.equals(currentPassword)) {
                    currentPasswordText.setError(activity.getString(R.string.error_incorrect_password));
                    invalidText = currentPasswordText;
                    cancel = true;
                }

                if (TextUtils.isEmpty(confirmPasswordText.getText().toString())) {
                    confirmPasswordText.setError(activity.getString(R.string.error_field_required));
                    invalidText = confirmPasswordText;
                    cancel = true;
                } else if (!newPasswordText.getText().toString().equals(confirmPasswordText.getText().toString())) {
                    confirmPasswordText.setError(activity.getString(R.string.error_passwords_do_not_match));
                    invalidText = confirmPasswordText;
                    cancel = true;
                }

                if (TextUtils.isEmpty(newPasswordText.getText().toString())) {
                    newPasswordText.setError(activity.getString(R.string.error_field_required));
                    invalidText = newPasswordText;
                    cancel = true;
                }

                if (cancel) {
                    // Calls show to clear canceled and keep the dialog showing, then moves focus
                    // to the field to fix.
                    show();
                    invalidText.requestFocus();
                } else {
                    // Indeterminate progress dialog with an empty title that stays up until
                    // changePasswordOnPostExecute dismisses it.
                    this.progressDialog = ProgressDialog.show(activity,
                            "",
                            activity.getString(R.string.processing),
                            true);

                    this.changePassword(dialog, newPasswordText.getText().toString());
                }
            }
        }
    }

    public void show() {
        // Cleared on every show so that a cancel from an earlier showing does not block the OK
        // button.
        this.canceled = false;
        alertDialog.show();
    }
}
