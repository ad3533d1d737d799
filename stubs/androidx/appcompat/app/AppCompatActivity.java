// Stand-in for androidx.appcompat.app.AppCompatActivity: a FragmentActivity (stand-in) over the
// framework window and its own action bar.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    /** Must be called before super.onCreate, as with the framework's requestWindowFeature. */
    public boolean supportRequestWindowFeature(int featureId) {
        // Framework call; androidx routes this through its delegate.
        return requestWindowFeature(featureId);
    }
}
