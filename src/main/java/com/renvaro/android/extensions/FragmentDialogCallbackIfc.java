package com.renvaro.android.extensions;

import android.app.DialogFragment;

/**
 * Receives the answer to a dialog shown through {@link DialogHelper}; id is the dialog id the
 * dialog was shown with.
 */
public interface FragmentDialogCallbackIfc {
    void onDialogFragmentPositiveResult(DialogFragment fragment, int id);

    void onDialogFragmentNegativeResult(DialogFragment fragment, int id);
}
