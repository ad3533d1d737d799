// Stand-in for androidx.biometric.BiometricFragment: only the members the app calls. No system
// prompt is shown; the outcome of each prompt is set by a test hook.
//
// Test hook: call BiometricFragment.setNextResultSuccess() or
// BiometricFragment.setNextResultError(code, text) before the prompt is shown. The outcome is
// used once, then the default comes back: error 11 (BIOMETRIC_ERROR_NONE_ENROLLED, "No
// biometrics enrolled."), i.e. authentication is not possible, so nothing passes a prompt
// unless a test says so. The outcome reaches the client callback (y_2.d) on the main thread,
// after which the fragment removes itself, as the real one dismisses.
package androidx.biometric;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.a_2;
import androidx.fragment.app.b0_2;

import f.f_2;

public class BiometricFragment extends Fragment {
    private static final int DEFAULT_ERROR_CODE = 11;
    private static final String DEFAULT_ERROR_TEXT = "No biometrics enrolled.";

    private static int nextErrorCode = DEFAULT_ERROR_CODE;
    private static CharSequence nextErrorText = DEFAULT_ERROR_TEXT;

    /** The activity's view model, set when the fragment is added. */
    public y_2 o;
    /** Main-thread handler. */
    public final Handler n = new Handler(Looper.getMainLooper());

    /** Test hook: the next prompt succeeds. */
    public static synchronized void setNextResultSuccess() {
        nextErrorCode = 0;
        nextErrorText = null;
    }

    /** Test hook: the next prompt fails with this BiometricPrompt error code and text. */
    public static synchronized void setNextResultError(int errorCode, CharSequence errString) {
        nextErrorCode = errorCode;
        nextErrorText = errString;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        o = new f_2(getActivity()).B(y_2.class);
    }

    /**
     * isManagingDeviceCredentialButton: before API 29 the fragment itself offers the device
     * credential when it is allowed.
     */
    public boolean j() {
        return android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P
                && o.e != null && s2.a_2.r(o.e.g);
    }

    /** Confirm-device-credential prompt, used when biometrics are unavailable. */
    public void l() {
        show();
    }

    /** showPromptForAuthentication. */
    public void q() {
        show();
    }

    private void show() {
        if (getActivity() == null) {
            Log.e("BiometricFragment", "Not showing prompt. Client activity was null.");
            return;
        }
        o.m = true;
        n.post(this::deliverResult);
    }

    private void deliverResult() {
        int errorCode;
        CharSequence errString;
        synchronized (BiometricFragment.class) {
            errorCode = nextErrorCode;
            errString = nextErrorText;
            nextErrorCode = DEFAULT_ERROR_CODE;
            nextErrorText = DEFAULT_ERROR_TEXT;
        }
        final y_2 viewModel = o;
        final s_2 callback = viewModel.d;
        viewModel.m = false;
        dismiss();
        if (callback == null) {
            return;
        }
        if (errorCode == 0) {
            callback.onAuthenticationSucceeded(new t_2(viewModel.f));
        } else {
            callback.onAuthenticationError(errorCode, errString);
        }
    }

    private void dismiss() {
        b0_2 activity = getActivity();
        if (activity != null) {
            a_2 transaction = new a_2(activity.getSupportFragmentManager());
            transaction.d(this);
            transaction.h(true);
        }
    }
}
