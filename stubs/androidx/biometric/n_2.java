// Stand-in for androidx.biometric.BiometricFragment.ShowPromptForAuthenticationRunnable (obfuscated
// name n_2): shows the prompt of a fragment that is still alive.
package androidx.biometric;

import java.lang.ref.WeakReference;

public final class n_2 implements Runnable {
    private final WeakReference<BiometricFragment> fragmentRef;

    public n_2(BiometricFragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void run() {
        BiometricFragment fragment = fragmentRef.get();
        if (fragment != null) {
            fragment.q();
        }
    }
}
