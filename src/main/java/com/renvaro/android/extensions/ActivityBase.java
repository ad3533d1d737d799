package com.renvaro.android.extensions;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's compat activities: reports its lifecycle to the ApplicationBase and shows
 * dialogs through a {@link DialogHelper}.
 */
public class ActivityBase extends AppCompatActivity {

    /**
     * A helper whose dialogs answer to this activity when it implements
     * {@link FragmentDialogCallbackIfc}; otherwise the dialogs only close.
     */
    public DialogHelper getDialogHelper() {
        return getDialogHelper(this instanceof FragmentDialogCallbackIfc ? (FragmentDialogCallbackIfc) this : null);
    }

    /**
     * A helper whose dialogs answer to the given callback.
     */
    public DialogHelper getDialogHelper(FragmentDialogCallbackIfc callback) {
        return new DialogHelper(this, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((ApplicationBase) getApplicationContext()).onFTActivityCreated(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ((ApplicationBase) getApplicationContext()).onFTActivityDestroyed(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        ((ApplicationBase) getApplicationContext()).onFTActivityPaused(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((ApplicationBase) getApplicationContext()).onFTActivityResumed(this);
    }
}
