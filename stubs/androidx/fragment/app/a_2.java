// Stand-in for androidx.fragment.app.BackStackRecord (obfuscated name a_2): a transaction bound to
// its t0_2 manager; h(allowStateLoss) commits it.
package androidx.fragment.app;

public final class a_2 extends FragmentTransaction {
    private final t0_2 manager;
    private boolean committed;

    public a_2(t0_2 manager) {
        this.manager = manager;
    }

    /**
     * Commit: queues the operations on the manager, which runs them on the main thread (or at
     * once through x/C). Without allowStateLoss a commit after the state was saved throws.
     */
    public int h(boolean allowStateLoss) {
        if (committed) {
            throw new IllegalStateException("commit already called");
        }
        if (!allowStateLoss && manager.K()) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
        committed = true;
        manager.enqueue(this);
        return -1;
    }
}
