/*
 * Carries the change-password arguments as plain objects into a Runnable and casts them back only
 * when it runs.
 */
package com.renvaro.selfservice;

import android.content.DialogInterface;

/**
 * The change-password dialog's worker: kind 1 runs ChangePasswordDialog.runChangePasswordTask on
 * the thread it is started on.
 */
public final class ChangePasswordTaskRunnable implements Runnable {
    private final Object dialog;
    private final Object newPassword;
    private final Object dialogInterface;
    private final int kind;

    public ChangePasswordTaskRunnable(Object dialog, Object newPassword, Object dialogInterface, int kind) {
        this.dialog = dialog;
        this.newPassword = newPassword;
        this.dialogInterface = dialogInterface;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 1 fails when run, not when constructed.
        if (kind != 1) {
            throw new IllegalStateException("Unknown runnable kind " + kind);
        }
        // The casts are checked here, so arguments of the wrong type surface as a
        // ClassCastException on the running thread.
        ChangePasswordDialog.runChangePasswordTask((ChangePasswordDialog) dialog, (String) newPassword,
                (DialogInterface) dialogInterface);
    }
}
