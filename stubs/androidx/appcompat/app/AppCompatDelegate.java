// Stand-in for androidx.appcompat.app.AppCompatDelegate: only the members the app calls. The one
// implementation, AppCompatDelegateImpl, works over the framework Activity's own window and action
// bar.
package androidx.appcompat.app;

import android.content.res.Configuration;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

public abstract class AppCompatDelegate {
    /** Read by the app only to make this class initialise. */
    public static final SerialExecutor sSerialExecutorForLocalesStorage = new SerialExecutor();

    public abstract void addContentView(View view, ViewGroup.LayoutParams params);

    public abstract MenuInflater getMenuInflater();

    public abstract void installViewFactory();

    public abstract void invalidateOptionsMenu();

    public abstract void onConfigurationChanged(Configuration newConfig);

    public abstract void onCreate();

    public abstract void onDestroy();

    public abstract void onPostResume();

    public abstract void onStop();

    public abstract void setContentView(int layoutResId);

    public abstract void setContentView(View view);

    public abstract void setContentView(View view, ViewGroup.LayoutParams params);

    public abstract void setSupportActionBar(Toolbar toolbar);

    public abstract void setTitle(CharSequence title);

    /** Stand-in for appcompat's SerialExecutor for the locales storage: only a type. */
    public static final class SerialExecutor {
    }
}
