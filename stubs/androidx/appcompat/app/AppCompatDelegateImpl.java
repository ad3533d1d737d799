// Stand-in for androidx.appcompat.app.AppCompatDelegateImpl: only the members the app calls.
// Content views go into the framework window's content frame, the action bar is the framework
// one (the window decor's, or a Toolbar given to setSupportActionBar).
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

public class AppCompatDelegateImpl extends AppCompatDelegate {
    private final Context context;
    private final Activity activity;
    private Window window;
    private boolean homeAsUpByDefault;

    /** The support action bar, set by initWindowDecorActionBar(); null when the window has none. */
    public ActionBar mActionBar;

    /** Called as (activity, null, null, activity); the callback argument is not used. */
    public AppCompatDelegateImpl(Context context, Window window, Object callback, Object host) {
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

    /** Wraps the activity's framework action bar, if it has one. */
    public void initWindowDecorActionBar() {
        if (mActionBar == null && activity != null) {
            android.app.ActionBar bar = activity.getActionBar();
            if (bar != null) {
                mActionBar = new ActionBar(bar);
                if (homeAsUpByDefault) {
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /** Makes the window install its decor (content frame and action bar). */
    public void ensureSubDecor() {
        window().getDecorView();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        contentParent().addView(view, params);
        contentChanged();
    }

    @Override
    public MenuInflater getMenuInflater() {
        initWindowDecorActionBar();
        // A framework MenuInflater, unlike androidx's SupportMenuInflater, so app-namespace menu
        // attributes such as app:showAsAction are not read.
        return new MenuInflater(mActionBar != null ? mActionBar.bar.getThemedContext() : context);
    }

    @Override
    public void installViewFactory() {
        // Layouts use framework widgets, which the window's own inflater already creates.
    }

    @Override
    public void invalidateOptionsMenu() {
        window().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The framework activity passes configuration changes to its action bar itself.
    }

    /** An activity with a parent activity shows Up on its action bar. */
    @Override
    public void onCreate() {
        homeAsUpByDefault = activity != null && activity.getParentActivityIntent() != null;
    }

    @Override
    public void onDestroy() {
        mActionBar = null;
    }

    @Override
    public void onPostResume() {
        // The framework activity re-enables its action bar's show/hide animation on resume itself.
    }

    @Override
    public void onStop() {
        // The framework activity disables its action bar's show/hide animation on stop itself.
    }

    @Override
    public void setContentView(int layoutResId) {
        ViewGroup parent = contentParent();
        parent.removeAllViews();
        LayoutInflater.from(context).inflate(layoutResId, parent);
        contentChanged();
    }

    @Override
    public void setContentView(View view) {
        ViewGroup parent = contentParent();
        parent.removeAllViews();
        parent.addView(view);
        contentChanged();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup parent = contentParent();
        parent.removeAllViews();
        parent.addView(view, params);
        contentChanged();
    }

    /** The toolbar becomes the activity's action bar (null removes it). */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        activity.setActionBar(toolbar);
        mActionBar = null;
        initWindowDecorActionBar();
    }

    @Override
    public void setTitle(CharSequence title) {
        // With no action bar the title is dropped; androidx stores it and applies it once its
        // decor or title view exists.
        if (mActionBar != null) {
            mActionBar.bar.setTitle(title);
        }
    }
}
