// Stand-in for androidx.appcompat.app.AppCompatDelegate (obfuscated name v_2): only the members
// the app calls. The one implementation, j0_2, works over the framework Activity's own window
// and action bar.
package f;

import android.content.res.Configuration;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

public abstract class v_2 {
    public static final t_2 n = new t_2();

    /** addContentView. */
    public abstract void a(View view, ViewGroup.LayoutParams params);

    /** getMenuInflater. */
    public abstract MenuInflater c();

    /** installViewFactory. */
    public abstract void d();

    /** invalidateOptionsMenu. */
    public abstract void e();

    /** onConfigurationChanged. */
    public abstract void g(Configuration newConfig);

    /** onCreate. */
    public abstract void h();

    /** onDestroy. */
    public abstract void i();

    /** onPostResume. */
    public abstract void j();

    /** onStop. */
    public abstract void k();

    /** setContentView(int). */
    public abstract void n(int layoutResId);

    /** setContentView(View). */
    public abstract void o(View view);

    /** setContentView(View, LayoutParams). */
    public abstract void p(View view, ViewGroup.LayoutParams params);

    /** setSupportActionBar. */
    public abstract void q(Toolbar toolbar);

    /** setTitle. */
    public abstract void s(CharSequence title);
}
