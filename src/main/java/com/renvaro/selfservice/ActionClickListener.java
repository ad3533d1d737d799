/*
 * Routes a view click to one of several actions chosen by the kind fixed at construction:
 * forwarding to the location activity's button handler, clearing a text field, showing or hiding a
 * dropdown, or switching a password field between masked and visible. The target is stored as a
 * plain Object and cast inside onClick, so a target that does not match its kind fails at click
 * time rather than at construction.
 */
package com.renvaro.selfservice;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.datepicker.l_2;
import com.google.android.material.textfield.ClearTextEndIconDelegate;
import com.google.android.material.textfield.DropdownMenuEndIconDelegate;
import com.google.android.material.textfield.PasswordToggleEndIconDelegate;

/**
 * Shared click listener. Kind selects the action and the type target must have: 0 is
 * SelectLocationActivity, 2 is ClearTextEndIconDelegate, 3 is DropdownMenuEndIconDelegate, and any
 * other value is PasswordToggleEndIconDelegate.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Receiver of the action, cast in onClick to the type its kind requires.
     */
    public final Object target;
    public final int kind;

    public ActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                SelectLocationActivity.onButtonClick((SelectLocationActivity) target, view);
                return;
            case 1:
                l_2 picker = (l_2) target;
                int i = l_2.b0;
                picker.i();
                throw null;
            case 2:
                ClearTextEndIconDelegate clearIcon = (ClearTextEndIconDelegate) target;
                // With no edit text attached the click does nothing at all, not even an icon
                // refresh.
                EditText editText = clearIcon.editText;
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        // Clearing the Editable in place empties the field without replacing its
                        // text object; the end icon state is then refreshed.
                        text.clear();
                    }
                    clearIcon.refreshIconState();
                    return;
                } else {
                    return;
                }
            case 3:
                ((DropdownMenuEndIconDelegate) target).showHideDropdown();
                return;
            default:
                PasswordToggleEndIconDelegate passwordField = (PasswordToggleEndIconDelegate) target;
                TextView textView = passwordField.textView;
                if (textView != null) {
                    // Remember the cursor position, since changing the transformation resets it
                    int selectionEnd = textView.getSelectionEnd();
                    TextView textView2 = passwordField.textView;
                    // Text that is currently masked is unmasked by removing the transformation;
                    // any other case, including no transformation or a different one, gets the
                    // password mask applied.
                    if (textView2 != null && (textView2.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        passwordField.textView.setTransformationMethod(null);
                    } else {
                        passwordField.textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    // getSelectionEnd returns -1 when the view has no selection, so the cursor is
                    // restored only for a real position.
                    if (selectionEnd >= 0) {
                        passwordField.textView.setSelection(selectionEnd);
                    }
                    passwordField.refreshIconState();
                    return;
                }
                return;
        }
    }
}
