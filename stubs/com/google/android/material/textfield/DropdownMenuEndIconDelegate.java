// Stand-in for Material's com.google.android.material.textfield.DropdownMenuEndIconDelegate: the
// icon opens or closes the drop-down list of its AutoCompleteTextView.
package com.google.android.material.textfield;

import android.widget.AutoCompleteTextView;

public final class DropdownMenuEndIconDelegate {
    private final AutoCompleteTextView textView;

    public DropdownMenuEndIconDelegate(AutoCompleteTextView textView) {
        this.textView = textView;
    }

    public void showHideDropdown() {
        if (textView.isPopupShowing()) {
            textView.dismissDropDown();
        } else {
            textView.requestFocus();
            textView.showDropDown();
        }
    }
}
