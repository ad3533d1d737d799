// Stand-in for Material's com.google.android.material.textfield.PasswordToggleEndIconDelegate:
// the password field it toggles and the icon, checked while the password is shown.
package com.google.android.material.textfield;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

public final class PasswordToggleEndIconDelegate {
    public EditText textView;
    private final View icon;

    public PasswordToggleEndIconDelegate(EditText textView, View icon) {
        this.textView = textView;
        this.icon = icon;
    }

    public void refreshIconState() {
        icon.setActivated(textView != null
                && !(textView.getTransformationMethod() instanceof PasswordTransformationMethod));
    }
}
