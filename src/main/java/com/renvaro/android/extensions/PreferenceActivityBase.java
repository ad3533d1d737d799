package com.renvaro.android.extensions;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import f.c_2;
import f.j0_2;
import f.t_2;
import f.v_2;

/**
 * Preference screen that routes content views, menus, title and lifecycle events through one
 * compat delegate so it can show a support action bar. Each activity instance owns its own
 * delegate.
 */
public class PreferenceActivityBase extends PreferenceActivity {

    private v_2 mDelegate;

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().n(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().o(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().p(view, params);
    }

    /**
     * The delegate is created lazily because setContentView or getMenuInflater may be called
     * before onCreate. Every later call reuses the same instance.
     */
    private v_2 getDelegate() {
        if (mDelegate == null) {
            // Reading the static field makes sure the delegate class is initialised first
            t_2 classInitTrigger = v_2.n;
            mDelegate = new j0_2(this, null, null, this);
        }
        return mDelegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().c();
    }

    public c_2 getSupportActionBar() {

        // This cast holds because getDelegate only ever builds a j0_2.
        j0_2 impl = (j0_2) getDelegate();
        impl.H();
        return impl.B;
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().e();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().g(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Prepare the compat delegate before the activity itself is created
        getDelegate().d();
        getDelegate().h();

        // The action bar may be absent, so it is checked for null before being configured.
        if(getSupportActionBar() != null) {
            getSupportActionBar().o(true);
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

        getDelegate().i();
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

        // Same cast as getSupportActionBar; it is valid because getDelegate only creates j0_2.
        j0_2 impl = (j0_2) getDelegate();
        impl.D();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        getDelegate().j();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((ApplicationBase)getApplicationContext()).onFTActivityResumed(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        getDelegate().k();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().s(title);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().q(toolbar);
    }
}
