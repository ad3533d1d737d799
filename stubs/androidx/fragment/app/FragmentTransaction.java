// Stand-in for androidx.fragment.app.FragmentTransaction: only the members the app calls. The
// operations are run by the FragmentManager on commit.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public abstract class FragmentTransaction {
    static final int OP_REPLACE = 2;
    static final int OP_REMOVE = 3;

    /** One queued operation. */
    static final class Op {
        final int cmd;
        final Fragment fragment;

        Op(int cmd, Fragment fragment) {
            this.cmd = cmd;
            this.fragment = fragment;
        }
    }

    final List<Op> ops = new ArrayList<>();

    /** Records the container and tag on the fragment and queues op cmd (1 add, 2 replace). */
    public FragmentTransaction doAddOp(int containerViewId, Fragment fragment, String tag, int cmd) {
        if (fragment.host != null && fragment.containerId != 0 && containerViewId != 0
                && fragment.containerId != containerViewId) {
            throw new IllegalStateException("Can't change container ID of fragment " + fragment);
        }
        fragment.containerId = containerViewId;
        // A different tag simply replaces the old one here, while the real transaction throws when
        // a fragment that already has a tag gets another.
        if (tag != null) {
            fragment.tag = tag;
        }
        ops.add(new Op(cmd, fragment));
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        if (containerViewId == 0) {
            throw new IllegalArgumentException("Must use non-zero containerViewId");
        }
        return doAddOp(containerViewId, fragment, tag, OP_REPLACE);
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(new Op(OP_REMOVE, fragment));
        return this;
    }
}
