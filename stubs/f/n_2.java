// Stand-in for androidx.appcompat.app.AppCompatActivity (obfuscated name n_2): a b0_2
// (FragmentActivity stand-in) whose support action bar comes from a j0_2 delegate over the
// framework window. Content views go through the framework Activity as they are.
package f;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.b0_2;

public class n_2 extends b0_2 {
    private j0_2 delegate;

    private j0_2 getDelegate() {
        if (delegate == null) {
            delegate = new j0_2(this, null, null, this);
        }
        return delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getDelegate().d();
        getDelegate().h();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().D();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().i();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().s(title);
    }

    /** The support action bar, or null when the window has none (e.g. FEATURE_NO_TITLE). */
    public c_2 getSupportActionBar() {
        getDelegate().H();
        return getDelegate().B;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().q(toolbar);
    }

    /** Must be called before super.onCreate, as with the framework's requestWindowFeature. */
    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }
}
