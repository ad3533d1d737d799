// Stand-in for an R8-merged Runnable moved under androidx.emoji2.text.n_2: kind 1 runs the
// change-password task of ChangePasswordDialog on the thread it is started on.
package androidx.emoji2.text;

import android.content.DialogInterface;

import com.renvaro.selfservice.ChangePasswordDialog;

public final class n_2 implements Runnable {
    private final Object a;
    private final Object b;
    private final Object c;
    private final int kind;

    public n_2(Object a, Object b, Object c, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 1) {
            throw new IllegalStateException("Unknown runnable kind " + kind);
        }
        ChangePasswordDialog.runChangePasswordTask((ChangePasswordDialog) a, (String) b, (DialogInterface) c);
    }
}
