package com.renvaro.android.extensions;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDelegateImpl;

/**
 * Preference screen that routes content views, menus, title and lifecycle events through one
 * compat delegate so it can show a support action bar. Each activity instance owns its own
 * delegate.
 */
public class PreferenceActivityBase extends PreferenceActivity {

    private AppCompatDelegate mDelegate;

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    /**
     * The delegate is created lazily because setContentView or getMenuInflater may be called
     * before onCreate. Every later call reuses the same instance.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            // Reading the static field makes sure the delegate class is initialised first
            AppCompatDelegate.SerialExecutor classInitTrigger = AppCompatDelegate.sSerialExecutorForLocalesStorage;
            mDelegate = new AppCompatDelegateImpl(this, null, null, this);
        }
        return mDelegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    public ActionBar getSupportActionBar() {

        // This cast holds because getDelegate only ever builds an AppCompatDelegateImpl.
        AppCompatDelegateImpl impl = (AppCompatDelegateImpl) getDelegate();
        impl.initWindowDecorActionBar();
        return impl.mActionBar;
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Prepare the compat delegate before the activity itself is created
        getDelegate().installViewFactory();
        getDelegate().onCreate();

        // The action bar may be absent, so it is checked for null before being configured.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ((ApplicationBase)getApplicationContext()).onFTActivityCreated(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The framework call comes first and the delegate is torn down last, after the application
        // has been told.
        super.onDestroy();

        ((ApplicationBase)getApplicationContext()).onFTActivityDestroyed(this);

        getDelegate().onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Home/Up button behaves like Back
                this.onBackPressed();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ((ApplicationBase)getApplicationContext()).onFTActivityPaused(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Same cast as getSupportActionBar; it is valid because getDelegate only creates AppCompatDelegateImpl.
        AppCompatDelegateImpl impl = (AppCompatDelegateImpl) getDelegate();
        impl.ensureSubDecor();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        getDelegate().onPostResume();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((ApplicationBase)getApplicationContext()).onFTActivityResumed(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        getDelegate().onStop();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }
}
