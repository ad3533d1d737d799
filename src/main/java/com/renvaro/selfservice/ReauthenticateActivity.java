/*
 * Holds the app behind a system authentication prompt that accepts weak biometrics or the device
 * credential, with the app name as its title. onCreate checks that authenticator combination,
 * builds the prompt info and puts the result callback on an activity-scoped BiometricViewModel. It
 * then finds or adds the BiometricFragment and configures that fragment's view model. Finally it
 * either shows the prompt or launches the credential-confirmation screen. The callback picks the
 * outcome: success resets the inactivity timeout and finishes, user cancel leaves for the home
 * screen, errors meaning the device cannot authenticate open LoginActivity, and any other error
 * shows a dialog that closes the app.
 */
package com.renvaro.selfservice;

import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricManager.Authenticators;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Log;

import androidx.biometric.AuthenticatorUtils;
import androidx.biometric.BiometricFragment;
import androidx.biometric.BiometricHost;
import androidx.biometric.BiometricManager.Api29Impl;
import androidx.biometric.BiometricManager.Api30Impl;
import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.biometric.CryptoObjectUtils.Api23Impl;
import androidx.biometric.KeyguardUtils;
import androidx.biometric.PackageUtils;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.renvaro.android.extensions.ActivityBase;
import com.renvaro.android.extensions.FragmentDialogCallbackIfc;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Declares no fields; all prompt state lives in the BiometricViewModel instances and the fragment
 * that onCreate sets up.
 */
public class ReauthenticateActivity extends ActivityBase {
    /**
     * Finishes this activity before starting the launcher home activity, so the app moves to the
     * background and no prompt screen is left in the task to come back to.
     */
    private void closeApp() {
        finish();

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity_main is the screen that sits behind the prompt; it stays visible if onCreate
        // ends without launching anything.
        setContentView(R.layout.activity_main);

        // The app name becomes the prompt title; an empty one throws from onCreate before any
        // prompt is built.
        String title = getString(R.string.app_name);
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("Title must be set and non-empty.");
        }
        // The error message below names this combination; promptInfo.mAllowedAuthenticators must
        // be kept equal to it.
        int authenticators = Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL;
        // On API levels where AuthenticatorUtils rejects this combination, onCreate throws
        // IllegalArgumentException, so the activity fails to start rather than falling back to
        // another mask.
        if (!AuthenticatorUtils.isSupportedCombination(
                Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL)) {
            throw new IllegalArgumentException("Authenticator combination is unsupported on API " + Build.VERSION.SDK_INT
                    + ": BIOMETRIC_WEAK | DEVICE_CREDENTIAL");
        }
        // No negative button text is ever supplied, so onCreate relies on isDeviceCredentialAllowed
        // reporting device credential as allowed for this combination; otherwise the first check
        // throws.
        boolean deviceCredentialAllowed = AuthenticatorUtils.isDeviceCredentialAllowed(
                Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL);
        // Both checks pass null as the negative text. TextUtils.isEmpty(null) is true, so when
        // device credential is allowed the first check is false and the second is false too, and
        // neither throws.
        if (TextUtils.isEmpty(null) && !deviceCredentialAllowed) {
            throw new IllegalArgumentException("Negative text must be set and non-empty.");
        }
        if (!TextUtils.isEmpty(null) && deviceCredentialAllowed) {
            throw new IllegalArgumentException("Negative text must not be set if device credential authentication is allowed.");
        }

        // Prompt for BIOMETRIC_WEAK | DEVICE_CREDENTIAL with the app name as title.
        final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo();
        promptInfo.mTitle = title;
        promptInfo.mSubtitle = null;
        promptInfo.mDescription = null;
        promptInfo.mNegativeButtonText = null;
        // Asks for an explicit confirm step after a passive biometric match instead of finishing
        // as soon as the face or finger is recognised.
        promptInfo.mIsConfirmationRequired = true;
        // The legacy flag stays false because the nonzero mAllowedAuthenticators below decides the
        // authenticators at the selection step further down; the flag is read there only when the
        // mask is zero.
        promptInfo.mIsDeviceCredentialAllowed = false;
        promptInfo.mAllowedAuthenticators = Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL;

        // Only this callback ends the activity after a prompt has been launched. Every branch
        // finishes it, either directly or through closeApp.
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                    // Cancelled by the user.
                    closeApp();
                } else if (errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE || errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS
                        || errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT || errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL
                        || errorCode == BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED) {
                    // Authentication is not possible on this device, fall back to the login screen.
                    Intent intent = new Intent(ReauthenticateActivity.this, LoginActivity.class);
                    startActivity(intent);
                    // Finishing after starting LoginActivity removes this screen, so going back
                    // from the login screen does not reopen the prompt.
                    finish();
                } else {
                    // Any other error code shows errString in a dialog. Both buttons call
                    // closeApp, so this screen never retries the prompt.
                    getDialogHelper(new FragmentDialogCallbackIfc() {
                        @Override
                        public void onDialogFragmentPositiveResult(final DialogFragment dialog, final int id) {
                            closeApp();
                        }

                        @Override
                        public void onDialogFragmentNegativeResult(final DialogFragment dialog, final int id) {
                            closeApp();
                        }
                    }).showError(errString.toString());

                  }
            }

            // Success resets the application's inactivity timeout before finishing, which reveals
            // whatever activity started this one.
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                ((Application)getApplicationContext()).resetInactivityTimeout(true);
                finish();
            }

        };
        FragmentManager fragmentManager = getSupportFragmentManager();

        // The client callback goes on the view model scoped to this activity. The fragment's
        // prompt settings below are written to biometricFragment.mViewModel instead.
        final BiometricViewModel viewModel = new ViewModelProvider(this).get(BiometricViewModel.class);
        viewModel.mClientCallback = callback;

        // In either failure case onCreate only logs and returns, leaving this activity open on
        // activity_main with no prompt and no callback pending.
        if (fragmentManager == null) {
            Log.e("BiometricPromptCompat", "Unable to start authentication. Client fragment manager was null.");
        } else if (fragmentManager.isStateSaved()) {
            Log.e("BiometricPromptCompat", "Unable to start authentication. Called after onSaveInstanceState().");
        } else {
            // If the fragment hasn't already been created, create a new one and add it to the manager.
            BiometricFragment biometricFragment =
                    (BiometricFragment) fragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment");
            // Looking the fragment up by tag first lets an existing instance, for example one
            // restored after recreation, be reused instead of adding a second one.
            if (biometricFragment == null) {
                biometricFragment = new BiometricFragment();
                // The add is committed and the pending actions executed immediately rather than on
                // a later main-loop pass. This attaches biometricFragment before getActivity() is
                // read, which would otherwise return null.
                BackStackRecord transaction = new BackStackRecord(fragmentManager);
                transaction.doAddOp(0, biometricFragment, "androidx.biometric.BiometricFragment", 1);
                transaction.commitInternal(true);
                fragmentManager.execPendingActions(true);
                fragmentManager.forcePostponedTransactions();
            }

            // A fragment that is not attached has no activity; the prompt is then skipped with
            // only a log entry.
            final FragmentActivity mHost = biometricFragment.getActivity();
            if (mHost == null) {
                Log.e("BiometricFragment", "Not launching prompt. Client activity was null.");
            } else {
                final BiometricViewModel fragmentViewModel = biometricFragment.mViewModel;
                // The fragment's view model receives the same promptInfo object built above, so
                // later changes to promptInfo are visible to it.
                fragmentViewModel.mPromptInfo = promptInfo;
                // promptInfo.mAllowedAuthenticators is BIOMETRIC_WEAK | DEVICE_CREDENTIAL, so
                // authenticators keeps that value; only a zero value falls back, and then only when
                // promptInfo.mIsDeviceCredentialAllowed is false.
                int allowedAuthenticators = promptInfo.mAllowedAuthenticators;
                if (allowedAuthenticators != 0) {
                    authenticators = allowedAuthenticators;
                } else if (!promptInfo.mIsDeviceCredentialAllowed) {
                    // Reached only when the mask is zero and the legacy flag is false, narrowing
                    // the prompt to weak biometrics alone.
                    authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK;
                }

                // Below API 30, strong-only prompts get a generated crypto object.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                        && authenticators
                        == BiometricManager.Authenticators.BIOMETRIC_STRONG) {
                    BiometricPrompt.CryptoObject fakeCryptoObject;
                    try {
                        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
                        // The Android key store must be loaded before any key can be read from it;
                        // it takes no input stream.
                        keystore.load(null);
                        final KeyGenParameterSpec.Builder builder = Api23Impl.createKeyGenParameterSpecBuilder(
                                "androidxBiometric",
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
                        Api23Impl.setBlockModeCBC(builder);
                        Api23Impl.setEncryptionPaddingPKCS7(builder);
                        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                        Api23Impl.initKeyGenerator(
                                keyGenerator, Api23Impl.buildKeyGenParameterSpec(builder));
                        // The generated AES key is stored under the alias used below, so it is
                        // read back from the key store by that same alias rather than from the
                        // generator's return value.
                        keyGenerator.generateKey();
                        final SecretKey key =
                                (SecretKey) keystore.getKey("androidxBiometric", null);
                        // The transformation matches the CBC block mode and PKCS7 padding set on
                        // the key spec; a mismatch would make init fail and drop into the catch.
                        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                        fakeCryptoObject = new BiometricPrompt.CryptoObject(cipher);
                    } catch (final KeyStoreException
                                   | CertificateException
                                   | InvalidAlgorithmParameterException
                                   | InvalidKeyException
                                   | NoSuchAlgorithmException
                                   | NoSuchPaddingException
                                   | NoSuchProviderException
                                   | UnrecoverableKeyException
                                   | IOException e) {
                        // Any key store or cipher failure is logged and the prompt continues with
                        // a null crypto object instead of aborting.
                        Log.w("CryptoObjectUtils", "Failed to create fake crypto object.", e);
                        fakeCryptoObject = null;
                    }
                    fragmentViewModel.mCryptoObject = fakeCryptoObject;
                } else {
                    // This branch is the one taken with the current mask, because BIOMETRIC_WEAK |
                    // DEVICE_CREDENTIAL never equals BIOMETRIC_STRONG.
                    fragmentViewModel.mCryptoObject = null;
                }
                // Set the device credential message.
                if (biometricFragment.isManagingDeviceCredentialButton()) {
                    biometricFragment.mViewModel.mNegativeButtonTextOverride =
                            biometricFragment.getString(R.string.confirm_device_credential_password);
                } else {
                    // Clearing the override stops a value written in an earlier run through a
                    // reused fragment from carrying over.
                    biometricFragment.mViewModel.mNegativeButtonTextOverride = null;
                }
                // canAuthenticate stays true unless biometricFragment.isManagingDeviceCredentialButton()
                // holds, so the availability checks run only in that case.
                boolean canAuthenticate = true;
                if (biometricFragment.isManagingDeviceCredentialButton()) {
                    // The checker gets its platform BiometricManager only from API 29 and its
                    // fallback host only up to API 29. For example, API 29 sets both, API 31 only
                    // the manager, and API 28 only the fallback.
                    final BiometricHost injector = new BiometricHost(mHost, 1);
                    final androidx.biometric.BiometricManager mCanAuthenticateChecker =
                            new androidx.biometric.BiometricManager();

                    mCanAuthenticateChecker.mInjector = injector;
                    BiometricManager biometricManager = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        biometricManager = Api29Impl.create(injector.context);

                    }
                    mCanAuthenticateChecker.mBiometricManager = biometricManager;
                    BiometricHost fallbackHost = null;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                        fallbackHost = new BiometricHost(injector.context);
                    }

                    mCanAuthenticateChecker.mFingerprintManager = fallbackHost;
                    // From API 30 only BIOMETRIC_WEAK is tested, not the device credential, so a
                    // device with a PIN but no enrolled biometric counts as unable here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (biometricManager == null) {
                            Log.e(
                                    "BiometricManager",
                                    "Failure in canAuthenticate(). BiometricManager was null.");
                            canAuthenticate = false;
                        } else {
                            // Every status other than BIOMETRIC_SUCCESS counts as unavailable.
                            canAuthenticate =
                                    Api30Impl.canAuthenticate(biometricManager, Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
                        }
                    } else {
                        // Below API 30, an unsupported weak-only mask or a missing KeyguardManager
                        // makes authentication unavailable without asking any other service.
                        if (AuthenticatorUtils.isSupportedCombination(Authenticators.BIOMETRIC_WEAK)
                                && KeyguardUtils.getKeyguardManager(mCanAuthenticateChecker.mInjector.context) != null) {
                            // When AuthenticatorUtils reports device credential as allowed for the
                            // weak-only mask, availability simply means the device has a secure
                            // lock screen.
                            if (AuthenticatorUtils.isDeviceCredentialAllowed(Authenticators.BIOMETRIC_WEAK)) {
                                final KeyguardManager keyguardManager =
                                        KeyguardUtils.getKeyguardManager(mCanAuthenticateChecker.mInjector.context);
                                canAuthenticate =
                                        keyguardManager != null
                                                && KeyguardUtils.isDeviceSecure(keyguardManager);
                            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                final BiometricManager platformManager =
                                        mCanAuthenticateChecker.mBiometricManager;
                                if (platformManager == null) {
                                    Log.e(
                                            "BiometricManager",
                                            "Failure in canAuthenticate(). BiometricManager was null.");
                                    canAuthenticate = false;
                                } else {
                                    canAuthenticate =
                                            Api29Impl.canAuthenticate(platformManager) == BiometricManager.BIOMETRIC_SUCCESS;
                                }
                            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                                // On API 28 a missing context or package manager, or a negative
                                // fingerprint feature check, means unavailable before the checker is asked.
                                final Context context = mCanAuthenticateChecker.mInjector.context;
                                if (context == null
                                        || context.getPackageManager() == null
                                        || !PackageUtils.hasSystemFeatureFingerprint(context.getPackageManager())) {
                                    canAuthenticate = false;
                                } else {
                                    final KeyguardManager keyguardManager =
                                            KeyguardUtils.getKeyguardManager(mCanAuthenticateChecker.mInjector.context);
                                    if (keyguardManager != null
                                            && KeyguardUtils.isDeviceSecure(keyguardManager)) {
                                        canAuthenticate =
                                                mCanAuthenticateChecker.canAuthenticateWithFingerprint() == BiometricManager.BIOMETRIC_SUCCESS;
                                    } else {
                                        canAuthenticate =
                                                mCanAuthenticateChecker.canAuthenticateWithFingerprint() == BiometricManager.BIOMETRIC_SUCCESS;
                                    }
                                }
                            } else {
                                // API levels below 28 go straight to the fingerprint check on the
                                // checker.
                                canAuthenticate =
                                        mCanAuthenticateChecker.canAuthenticateWithFingerprint() == BiometricManager.BIOMETRIC_SUCCESS;
                            }
                        } else {
                            canAuthenticate = false;
                        }
                    }
                }
                // An unavailable result never reaches showPromptForAuthentication(); it sets
                // mIsAwaitingResult and calls launchConfirmCredentialActivity() instead.
                if (!canAuthenticate) {
                    // Biometric authentication is unavailable.
                    biometricFragment.mViewModel.mIsAwaitingResult = true;
                    biometricFragment.launchConfirmCredentialActivity();
                } else {
                    // The 600 ms delay applies only when mIsDelayingPrompt is set; otherwise
                    // showPromptForAuthentication() runs at once on this thread.
                    if (biometricFragment.mViewModel.mIsDelayingPrompt) {
                        // The delayed runnable holds the fragment and is posted on the fragment's
                        // own handler, so the prompt appears 600 ms later on that handler's
                        // thread.
                        biometricFragment.mHandler.postDelayed(
                                new BiometricFragment.ShowPromptForAuthenticationRunnable(biometricFragment), 600L);
                    } else {
                        biometricFragment.showPromptForAuthentication();
                    }
                }
            }
        }
    }
}
