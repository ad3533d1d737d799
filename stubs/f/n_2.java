// Stand-in for androidx.appcompat.app.AppCompatActivity (obfuscated name n_2): a b0_2
// (FragmentActivity stand-in) over the framework window and its own action bar.
package f;

import androidx.fragment.app.b0_2;

public class n_2 extends b0_2 {

    /** Must be called before super.onCreate, as with the framework's requestWindowFeature. */
    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }
}
