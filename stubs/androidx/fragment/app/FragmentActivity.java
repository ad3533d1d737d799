// Stand-in for androidx.fragment.app.FragmentActivity over the framework Activity: only the
// members the app calls, plus the view-model store that androidx.lifecycle.ViewModelProvider reads.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class FragmentActivity extends Activity {
    private FragmentManager fragmentManager;
    private final Map<Class<?>, Object> viewModels = new HashMap<>();

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(this);
        }
        return fragmentManager;
    }

    /** The view models of this activity by class, kept until it is destroyed. */
    public Map<Class<?>, Object> getViewModelStore() {
        return viewModels;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getSupportFragmentManager().stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        getSupportFragmentManager().stateSaved = false;
        super.onStart();
    }

    @Override
    protected void onResume() {
        getSupportFragmentManager().stateSaved = false;
        super.onResume();
    }

    @Override
    protected void onStop() {
        getSupportFragmentManager().stateSaved = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportFragmentManager().destroyAll();
        // Cleared on every destroy, a configuration change included; the real activity keeps its
        // view models across a configuration change.
        viewModels.clear();
    }
}
