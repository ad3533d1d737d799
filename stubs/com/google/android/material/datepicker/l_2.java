// Stand-in for a Material date picker internal (obfuscated name l_2): only the static field b0
// and the method i() that ActionClickListener's kind 1 branch touches before it throws.
package com.google.android.material.datepicker;

import android.app.Dialog;

public final class l_2 {
    public static int b0;

    private final Dialog dialog;

    public l_2(Dialog dialog) {
        this.dialog = dialog;
    }

    /** Dismisses the picker's dialog. */
    public void i() {
        dialog.dismiss();
    }
}
