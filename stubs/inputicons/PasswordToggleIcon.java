// Stand-in for Material's PasswordToggleEndIconDelegate (inputicons.PasswordToggleIcon): the
// password field it toggles and the icon, checked while the password is shown.
package inputicons;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

public final class PasswordToggleIcon {
    public EditText textView;
    private final View icon;

    public PasswordToggleIcon(EditText textView, View icon) {
        this.textView = textView;
        this.icon = icon;
    }

    public void refreshIconState() {
        icon.setActivated(textView != null
                && !(textView.getTransformationMethod() instanceof PasswordTransformationMethod));
    }
}
