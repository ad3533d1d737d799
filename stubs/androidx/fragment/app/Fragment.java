// Stand-in for androidx.fragment.app.Fragment: only the members the app calls. A fragment is
// added to a FragmentActivity by its FragmentManager; with a container id its view,
// if onCreateView gives one, is put into that container, and taken out again on removal.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity host;
    String tag;
    int containerId;
    View view;

    public final FragmentActivity getActivity() {
        return host;
    }

    public final String getString(int resId) {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return host.getString(resId);
    }

    /** Called once the fragment is added, with getActivity() set. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** The view put into the container; null (the default) for a fragment without UI. */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The real Fragment inflates the layout passed to its constructor here; this stub has no
        // such constructor, so it gives null unless overridden.
        return null;
    }

    /** Called when the fragment is removed, before getActivity() is cleared. */
    public void onDestroy() {
    }
}
