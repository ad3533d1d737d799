// Stand-in for androidx.fragment.app.FragmentManager: only the members the app calls. Keeps the
// fragments added to one FragmentActivity and runs committed transactions.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class FragmentManager {
    private final FragmentActivity host;
    private final List<Fragment> added = new ArrayList<>();
    private final List<BackStackRecord> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    boolean stateSaved;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public boolean isStateSaved() {
        return stateSaved;
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = added.size() - 1; i >= 0; i--) {
            if (tag.equals(added.get(i).tag)) {
                return added.get(i);
            }
        }
        return null;
    }

    /** Runs every committed transaction now; must be on the main thread. */
    public boolean execPendingActions(boolean allowStateLoss) {
        // allowStateLoss is ignored here; the real manager also throws when it is false after the
        // state was saved, or when transactions are already being run.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from main thread of fragment host");
        }
        boolean ran = false;
        while (true) {
            BackStackRecord next;
            synchronized (pending) {
                if (pending.isEmpty()) {
                    return ran;
                }
                next = pending.remove(0);
            }
            run(next);
            ran = true;
        }
    }

    /** Nothing is postponed here, so any still queued run now. */
    public void forcePostponedTransactions() {
        execPendingActions(true);
    }

    void enqueue(BackStackRecord transaction) {
        synchronized (pending) {
            pending.add(transaction);
        }
        handler.post(() -> execPendingActions(true));
    }

    private void run(FragmentTransaction transaction) {
        for (FragmentTransaction.Op op : transaction.ops) {
            switch (op.cmd) {
                case FragmentTransaction.OP_REPLACE:
                    for (Fragment other : new ArrayList<>(added)) {
                        if (other != op.fragment && other.containerId == op.fragment.containerId) {
                            remove(other);
                        }
                    }
                    add(op.fragment);
                    break;
                case FragmentTransaction.OP_REMOVE:
                    remove(op.fragment);
                    break;
                default:
                    if (added.contains(op.fragment)) {
                        throw new IllegalStateException("Fragment already added: " + op.fragment);
                    }
                    add(op.fragment);
                    break;
            }
        }
    }

    private void add(Fragment fragment) {
        if (added.contains(fragment)) {
            return;
        }
        added.add(fragment);
        fragment.host = host;
        // The saved state is always null here; the real manager passes the fragment's saved state
        // when it restores it after the activity was recreated.
        fragment.onCreate(null);
        if (fragment.containerId != 0) {
            ViewGroup container = host.findViewById(fragment.containerId);
            if (container == null) {
                throw new IllegalArgumentException("No view found for id 0x"
                        + Integer.toHexString(fragment.containerId) + " for fragment " + fragment);
            }
            View view = fragment.onCreateView(LayoutInflater.from(host), container, null);
            fragment.view = view;
            if (view != null) {
                container.addView(view);
            }
        }
    }

    private void remove(Fragment fragment) {
        if (!added.remove(fragment)) {
            return;
        }
        if (fragment.view != null && fragment.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) fragment.view.getParent()).removeView(fragment.view);
        }
        fragment.view = null;
        fragment.onDestroy();
        fragment.host = null;
    }

    /** Removes every fragment when the activity is destroyed. */
    void destroyAll() {
        synchronized (pending) {
            pending.clear();
        }
        for (Fragment fragment : new ArrayList<>(added)) {
            remove(fragment);
        }
    }
}
