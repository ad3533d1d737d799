// Stand-in for Material's DropdownMenuEndIconDelegate (inputicons.ActionIcon): the icon opens or
// closes the drop-down list of its AutoCompleteTextView.
package inputicons;

import android.widget.AutoCompleteTextView;

public final class ActionIcon {
    private final AutoCompleteTextView textView;

    public ActionIcon(AutoCompleteTextView textView) {
        this.textView = textView;
    }

    public void performAction() {
        if (textView.isPopupShowing()) {
            textView.dismissDropDown();
        } else {
            textView.requestFocus();
            textView.showDropDown();
        }
    }
}
