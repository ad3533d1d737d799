// Stand-in for androidx.appcompat.app.ActionBar over the framework android.app.ActionBar: only the
// members the app calls.
package androidx.appcompat.app;

/**
 * Concrete here, while androidx's ActionBar is abstract, with appcompat's own implementations.
 */
public final class ActionBar {
    /** The framework action bar this one hands on to. */
    public final android.app.ActionBar bar;

    public ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /**
     * Stand-in for androidx.appcompat.app.ActionBar.Tab: only a type in the app (the tab passed to
     * tab listeners); it wraps the framework tab.
     */
    public static final class Tab {
        public final android.app.ActionBar.Tab tab;

        public Tab(android.app.ActionBar.Tab tab) {
            this.tab = tab;
        }
    }
}
