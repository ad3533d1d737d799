package com.renvaro.android.extensions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows error and alert dialogs for an activity as framework DialogFragments. The positive
 * button reports onDialogFragmentPositiveResult; the negative button, Back, or touching outside
 * reports onDialogFragmentNegativeResult. Both may be called from any thread.
 */
public class DialogHelper {
    /** Dialog id reported for dialogs shown by {@link #showError(String)}. */
    public static final int ERROR_DIALOG_ID = 0;

    private static final String TAG_PREFIX = "DialogHelper.";

    private final Activity _activity;
    private final FragmentDialogCallbackIfc _callback;

    /**
     * @param callback receives the answers; may be null, and then the dialogs only close.
     */
    public DialogHelper(Activity activity, FragmentDialogCallbackIfc callback) {
        _activity = activity;
        _callback = callback;
    }

    /**
     * Shows the message with an OK button.
     */
    public void showError(String message) {
        show(message, ERROR_DIALOG_ID, false);
    }

    /**
     * Shows the string resource with OK and Cancel buttons; the answer carries dialogId.
     */
    public void showAlert(int messageResId, int dialogId) {
        show(_activity.getString(messageResId), dialogId, true);
    }

    private void show(final String message, final int dialogId, final boolean withCancel) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertFragment fragment = AlertFragment.newInstance(message, dialogId, withCancel);
                fragment._callback = _callback;
                _activity.getFragmentManager().beginTransaction()
                        .add(fragment, TAG_PREFIX + dialogId)
                        .commitAllowingStateLoss();
            }
        });
    }

    /**
     * The dialog fragment.
     */
    public static class AlertFragment extends DialogFragment implements DialogInterface.OnClickListener {
        private static final String ARG_MESSAGE = "message";
        private static final String ARG_ID = "id";
        private static final String ARG_CANCEL = "cancel";

        private FragmentDialogCallbackIfc _callback;

        static AlertFragment newInstance(String message, int dialogId, boolean withCancel) {
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            args.putInt(ARG_ID, dialogId);
            args.putBoolean(ARG_CANCEL, withCancel);
            AlertFragment fragment = new AlertFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /** The id the dialog was shown with. */
        public int getDialogId() {
            return getArguments().getInt(ARG_ID);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, this);
            if (getArguments().getBoolean(ARG_CANCEL)) {
                builder.setNegativeButton(android.R.string.cancel, this);
            }
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (_callback == null) {
                return;
            }
            if (which == DialogInterface.BUTTON_POSITIVE) {
                _callback.onDialogFragmentPositiveResult(this, getDialogId());
            } else {
                _callback.onDialogFragmentNegativeResult(this, getDialogId());
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (_callback != null) {
                _callback.onDialogFragmentNegativeResult(this, getDialogId());
            }
        }
    }
}
