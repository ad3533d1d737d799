// Stand-in for androidx.appcompat.app.ActionBar (obfuscated name c_2) over the framework
// android.app.ActionBar: only the members the app calls.
package f;

import android.app.ActionBar;

public final class c_2 {
    /** The framework action bar this one hands on to. */
    public final ActionBar bar;

    public c_2(ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayHomeAsUpEnabled. */
    public void o(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
