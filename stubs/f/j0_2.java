// Stand-in for androidx.appcompat.app.AppCompatDelegateImpl (obfuscated name j0_2): only the
// members the app calls. Content views go into the framework window's content frame, the action
// bar is the framework one (the window decor's, or a Toolbar given to setSupportActionBar).
package f;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

public class j0_2 extends v_2 {
    private final Context context;
    private final Activity activity;
    private Window window;
    private boolean homeAsUpByDefault;

    /** The support action bar, set by H(); null when the window has none. */
    public c_2 B;

    /** Called as (activity, null, null, activity); the callback argument is not used. */
    public j0_2(Context context, Window window, Object callback, Object host) {
        this.context = context;
        this.window = window;
        this.activity = host instanceof Activity ? (Activity) host
                : context instanceof Activity ? (Activity) context : null;
    }

    private Window window() {
        if (window == null && activity != null) {
            window = activity.getWindow();
        }
        return window;
    }

    private ViewGroup contentParent() {
        return (ViewGroup) window().findViewById(android.R.id.content);
    }

    private void contentChanged() {
        if (activity != null) {
            activity.onContentChanged();
        }
    }

    /** initWindowDecorActionBar: wraps the activity's framework action bar, if it has one. */
    public void H() {
        if (B == null && activity != null) {
            ActionBar bar = activity.getActionBar();
            if (bar != null) {
                B = new c_2(bar);
                if (homeAsUpByDefault) {
                    B.o(true);
                }
            }
        }
    }

    /** ensureSubDecor: makes the window install its decor (content frame and action bar). */
    public void D() {
        window().getDecorView();
    }

    @Override
    public void a(View view, ViewGroup.LayoutParams params) {
        contentParent().addView(view, params);
        contentChanged();
    }

    @Override
    public MenuInflater c() {
        H();
        return new MenuInflater(B != null ? B.bar.getThemedContext() : context);
    }

    @Override
    public void d() {
        // Layouts use framework widgets, which the window's own inflater already creates.
    }

    @Override
    public void e() {
        window().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    @Override
    public void g(Configuration newConfig) {
        // The framework activity passes configuration changes to its action bar itself.
    }

    /** onCreate: an activity with a parent activity shows Up on its action bar. */
    @Override
    public void h() {
        homeAsUpByDefault = activity != null && activity.getParentActivityIntent() != null;
    }

    @Override
    public void i() {
        B = null;
    }

    @Override
    public void j() {
        // The framework activity re-enables its action bar's show/hide animation on resume itself.
    }

    @Override
    public void k() {
        // The framework activity disables its action bar's show/hide animation on stop itself.
    }

    @Override
    public void n(int layoutResId) {
        ViewGroup parent = contentParent();
        parent.removeAllViews();
        LayoutInflater.from(context).inflate(layoutResId, parent);
        contentChanged();
    }

    @Override
    public void o(View view) {
        ViewGroup parent = contentParent();
        parent.removeAllViews();
        parent.addView(view);
        contentChanged();
    }

    @Override
    public void p(View view, ViewGroup.LayoutParams params) {
        ViewGroup parent = contentParent();
        parent.removeAllViews();
        parent.addView(view, params);
        contentChanged();
    }

    /** setSupportActionBar: the toolbar becomes the activity's action bar (null removes it). */
    @Override
    public void q(Toolbar toolbar) {
        activity.setActionBar(toolbar);
        B = null;
        H();
    }

    @Override
    public void s(CharSequence title) {
        if (B != null) {
            B.bar.setTitle(title);
        }
    }
}
