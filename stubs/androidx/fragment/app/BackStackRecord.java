// Stand-in for androidx.fragment.app.BackStackRecord: a transaction bound to its FragmentManager;
// commitInternal(allowStateLoss) commits it.
package androidx.fragment.app;

public final class BackStackRecord extends FragmentTransaction {
    private final FragmentManager manager;
    private boolean committed;

    public BackStackRecord(FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Queues the operations on the manager, which runs them on the main thread (or at once
     * through execPendingActions/forcePostponedTransactions). Without allowStateLoss a commit after the state was saved throws.
     */
    public int commitInternal(boolean allowStateLoss) {
        if (committed) {
            throw new IllegalStateException("commit already called");
        }
        if (!allowStateLoss && manager.isStateSaved()) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
        committed = true;
        manager.enqueue(this);
        // Always -1 here; the real transaction returns its back stack index when it was added to
        // the back stack.
        return -1;
    }
}
