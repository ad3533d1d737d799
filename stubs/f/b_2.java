// Stand-in for androidx.appcompat.app.ActionBar.Tab (obfuscated name b_2): only a type in the app
// (the tab passed to tab listeners); it wraps the framework tab.
package f;

import android.app.ActionBar;

public final class b_2 {
    public final ActionBar.Tab tab;

    public b_2(ActionBar.Tab tab) {
        this.tab = tab;
    }
}
