// Stand-in for androidx.biometric.BiometricFragment: only the members the app calls. No system
// prompt is shown; the outcome of each prompt is set by a test hook.
//
// Test hook: call BiometricFragment.setNextResultSuccess() or
// BiometricFragment.setNextResultError(code, text) before the prompt is shown. The outcome is
// used once, then the default comes back: error 11 (BIOMETRIC_ERROR_NONE_ENROLLED, "No
// biometrics enrolled."), i.e. authentication is not possible, so nothing passes a prompt
// unless a test says so. The outcome reaches the view model's client callback on the main
// thread, after which the fragment removes itself, as the real one dismisses.
package androidx.biometric;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import java.lang.ref.WeakReference;

public class BiometricFragment extends Fragment {
    private static final int DEFAULT_ERROR_CODE = 11;
    private static final String DEFAULT_ERROR_TEXT = "No biometrics enrolled.";

    private static int nextErrorCode = DEFAULT_ERROR_CODE;
    private static CharSequence nextErrorText = DEFAULT_ERROR_TEXT;

    /** The activity's view model, set when the fragment is added. */
    public BiometricViewModel mViewModel;
    /** Main-thread handler. */
    public final Handler mHandler = new Handler(Looper.getMainLooper());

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
        mViewModel = new ViewModelProvider(getActivity()).get(BiometricViewModel.class);
    }

    /** Before API 29 the fragment itself offers the device credential when it is allowed. */
    public boolean isManagingDeviceCredentialButton() {
        return android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P
                && mViewModel.mPromptInfo != null
                && AuthenticatorUtils.isDeviceCredentialAllowed(mViewModel.mPromptInfo.mAllowedAuthenticators);
    }

    /** Confirm-device-credential prompt, used when biometrics are unavailable. */
    public void launchConfirmCredentialActivity() {
        // Starts no activity and shows nothing, unlike androidx, which launches the keyguard's
        // confirm-credential screen; the next hook outcome is delivered just as for a biometric
        // prompt.
        show();
    }

    public void showPromptForAuthentication() {
        show();
    }

    private void show() {
        if (getActivity() == null) {
            Log.e("BiometricFragment", "Not showing prompt. Client activity was null.");
            return;
        }
        mViewModel.mIsAwaitingResult = true;
        // Instead of showing the system prompt as androidx does, the canned outcome is posted, so
        // it always arrives on a later main-thread turn, never inside this call.
        mHandler.post(this::deliverResult);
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
        final BiometricViewModel viewModel = mViewModel;
        final BiometricPrompt.AuthenticationCallback callback = viewModel.mClientCallback;
        viewModel.mIsAwaitingResult = false;
        dismiss();
        // A missing client callback still uses up the hook outcome, since the reset above has
        // already run.
        if (callback == null) {
            return;
        }
        if (errorCode == 0) {
            callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(viewModel.mCryptoObject));
        } else {
            callback.onAuthenticationError(errorCode, errString);
        }
    }

    private void dismiss() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            BackStackRecord transaction = new BackStackRecord(activity.getSupportFragmentManager());
            transaction.remove(this);
            transaction.commitInternal(true);
        }
    }

    /** Shows the prompt of a fragment that is still alive. */
    public static final class ShowPromptForAuthenticationRunnable implements Runnable {
        private final WeakReference<BiometricFragment> mFragmentRef;

        public ShowPromptForAuthenticationRunnable(BiometricFragment fragment) {
            this.mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            BiometricFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                fragment.showPromptForAuthentication();
            }
        }
    }
}
