package com.renvaro.selfservice;

import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Log;

import androidx.biometric.BiometricFragment;
import androidx.biometric.a0_2;
import androidx.biometric.h0_2;
import androidx.biometric.i0_2;
import androidx.biometric.n_2;
import androidx.biometric.p_2;
import androidx.biometric.q_2;
import androidx.biometric.r_2;
import androidx.biometric.s_2;
import androidx.biometric.t_2;
import androidx.biometric.u_2;
import androidx.biometric.y_2;
import androidx.fragment.app.b0_2;
import androidx.fragment.app.t0_2;

import com.renvaro.android.extensions.ActivityBase;
import com.renvaro.android.extensions.FragmentDialogCallbackIfc;

import f.f_2;

import host.BiometricHost;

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

import s2.a_2;

public class ReauthenticateActivity extends ActivityBase {
    /**
     * Finishing first keeps this screen off the back stack, and the home intent then takes the
     * user to the launcher instead of revealing whatever activity lies beneath.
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
        setContentView(R.layout.activity_main);

        String title = getString(R.string.app_name);
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("Title must be set and non-empty.");
        }
        // The error message below names 33023 as BIOMETRIC_WEAK | DEVICE_CREDENTIAL; promptInfo.g
        // must be kept equal to it.
        int authenticators = 33023;
        if (!a_2.t(33023)) {
            throw new IllegalArgumentException("Authenticator combination is unsupported on API " + Build.VERSION.SDK_INT
                    + ": BIOMETRIC_WEAK | DEVICE_CREDENTIAL");
        }
        // No negative button text is ever supplied, so onCreate relies on a_2.r reporting device
        // credential as allowed for 33023; otherwise the first check throws.
        boolean deviceCredentialAllowed = a_2.r(33023);
        if (TextUtils.isEmpty(null) && !deviceCredentialAllowed) {
            throw new IllegalArgumentException("Negative text must be set and non-empty.");
        }
        if (!TextUtils.isEmpty(null) && deviceCredentialAllowed) {
            throw new IllegalArgumentException("Negative text must not be set if device credential authentication is allowed.");
        }

        // Prompt for BIOMETRIC_WEAK | DEVICE_CREDENTIAL with the app name as title.
        final u_2 promptInfo = new u_2();
        promptInfo.a = title;
        promptInfo.b = null;
        promptInfo.c = null;
        promptInfo.d = null;
        promptInfo.e = true;
        promptInfo.f = false;
        promptInfo.g = 33023;

        // The callback runs only after the prompt ends. Any error other than the ones handled
        // explicitly shows a dialog whose buttons both close the app, so the user can never
        // continue without authenticating.
        s_2 callback = new s_2() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (errorCode == 10) {
                    // Cancelled by the user.
                    closeApp();
                } else if (errorCode == 1 || errorCode == 11 || errorCode == 12 || errorCode == 14 || errorCode == 15) {
                    // Authentication is not possible on this device, fall back to the login screen.
                    Intent intent = new Intent(ReauthenticateActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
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

            @Override
            public void onAuthenticationSucceeded(t_2 result) {
                ((Application)getApplicationContext()).resetInactivityTimeout(true);
                finish();
            }

        };
        t0_2 fragmentManager = getSupportFragmentManager();

        // The view model comes from this activity, so the callback set here is the one used by the
        // fragment added below.
        final y_2 viewModel = (y_2) new f_2(this).B(y_2.class);
        viewModel.d = callback;

        if (fragmentManager == null) {
            Log.e("BiometricPromptCompat", "Unable to start authentication. Client fragment manager was null.");
        } else if (fragmentManager.K()) {
            Log.e("BiometricPromptCompat", "Unable to start authentication. Called after onSaveInstanceState().");
        } else {
            // If the fragment hasn't already been created, create a new one and add it to the manager.
            BiometricFragment biometricFragment =
                    (BiometricFragment) fragmentManager.B("androidx.biometric.BiometricFragment");
            if (biometricFragment == null) {
                biometricFragment = new BiometricFragment();
                androidx.fragment.app.a_2 $transaction = new androidx.fragment.app.a_2(fragmentManager);
                $transaction.c(0, biometricFragment, "androidx.biometric.BiometricFragment", 1);
                $transaction.h(true);
                fragmentManager.x(true);
                fragmentManager.C();
            }

            final b0_2 mHost = biometricFragment.getActivity();
            if (mHost == null) {
                Log.e("BiometricFragment", "Not launching prompt. Client activity was null.");
            } else {
                final y_2 fragmentViewModel = biometricFragment.o;
                fragmentViewModel.e = promptInfo;
                // promptInfo.g is 33023, so authenticators keeps that value; only a zero value
                // falls back, and then only when promptInfo.f is false.
                int allowedAuthenticators = promptInfo.g;
                if (allowedAuthenticators != 0) {
                    authenticators = allowedAuthenticators;
                } else if (!promptInfo.f) {
                    authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK;
                }

                // Below API 30, strong-only prompts get a generated crypto object.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                        && authenticators
                        == BiometricManager.Authenticators.BIOMETRIC_STRONG) {
                    com.google.firebase.messaging.u_2 $fakeCryptoObject;
                    try {
                        KeyStore $keystore = KeyStore.getInstance("AndroidKeyStore");
                        $keystore.load(null);
                        final KeyGenParameterSpec.Builder $builder = a0_2.b(
                                "androidxBiometric",
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
                        a0_2.d($builder);
                        a0_2.e($builder);
                        KeyGenerator $keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                        a0_2.c(
                                $keyGenerator, a0_2.a($builder));
                        $keyGenerator.generateKey();
                        final SecretKey $key =
                                (SecretKey) $keystore.getKey("androidxBiometric", null);
                        final Cipher $cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                        $cipher.init(Cipher.ENCRYPT_MODE, $key);
                        $fakeCryptoObject = new com.google.firebase.messaging.u_2($cipher);
                    } catch (final KeyStoreException
                                   | CertificateException
                                   | InvalidAlgorithmParameterException
                                   | InvalidKeyException
                                   | NoSuchAlgorithmException
                                   | NoSuchPaddingException
                                   | NoSuchProviderException
                                   | UnrecoverableKeyException
                                   | IOException $e) {
                        Log.w("CryptoObjectUtils", "Failed to create fake crypto object.", $e);
                        $fakeCryptoObject = null;
                    }
                    fragmentViewModel.f = $fakeCryptoObject;
                } else {
                    // This is cleared explicitly because a reused fragment may still hold a crypto
                    // object from an earlier call.
                    fragmentViewModel.f = null;
                }
                // Set the device credential message.
                if (biometricFragment.j()) {
                    biometricFragment.o.j =
                            biometricFragment.getString(R.string.confirm_device_credential_password);
                } else {
                    biometricFragment.o.j = null;
                }
                // canAuthenticate stays true unless biometricFragment.j() holds, so the
                // availability checks run only in that case.
                boolean canAuthenticate = true;
                if (biometricFragment.j()) {
                    final int $authenticators_1 = BiometricManager.Authenticators.BIOMETRIC_WEAK;
                    final BiometricHost mHost_1 = new BiometricHost(mHost, 1);
                    final r_2 mCanAuthenticateChecker = new r_2();

                    mCanAuthenticateChecker.a = mHost_1;
                    BiometricManager $biometricManager = null;
                    // On API 29 both the platform BiometricManager and the fallback host are set
                    // up. Below 29 only the fallback host is set up, and from 30 onward only the
                    // manager.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        $biometricManager = p_2.b(mHost_1.context);

                    }
                    mCanAuthenticateChecker.b = $biometricManager;
                    BiometricHost $fallbackHost = null;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                        $fallbackHost = new BiometricHost(mHost_1.context);
                    }

                    mCanAuthenticateChecker.c = $fallbackHost;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if ($biometricManager == null) {
                            Log.e(
                                    "BiometricManager",
                                    "Failure in canAuthenticate(). BiometricManager was null.");
                            canAuthenticate = false;
                        } else {
                            // A result of 0 is BiometricManager.BIOMETRIC_SUCCESS; every other
                            // status counts as unavailable.
                            canAuthenticate =
                                    q_2.a($biometricManager, $authenticators_1) == 0;
                        }
                    } else {
                        // Before API 30, availability also requires a KeyguardManager. Without one
                        // it is unavailable whatever the authenticators are.
                        if (a_2.t($authenticators_1)
                                && h0_2.a(((BiometricHost) mCanAuthenticateChecker.a).context) != null) {
                            if (a_2.r($authenticators_1)) {
                                final KeyguardManager $keyguardManager =
                                        h0_2.a(((BiometricHost) mCanAuthenticateChecker.a).context);
                                canAuthenticate =
                                        $keyguardManager != null
                                                && h0_2.b($keyguardManager);
                            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                final BiometricManager $biometricManager_2 =
                                        (BiometricManager) mCanAuthenticateChecker.b;
                                if ($biometricManager_2 == null) {
                                    Log.e(
                                            "BiometricManager",
                                            "Failure in canAuthenticate(). BiometricManager was null.");
                                    canAuthenticate = false;
                                } else {
                                    canAuthenticate =
                                            p_2.a($biometricManager_2) == 0;
                                }
                            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                                // On API 28 a missing context or package manager, or a negative
                                // i0_2 check, means unavailable before the checker is asked.
                                final Context $context = ((BiometricHost) mCanAuthenticateChecker.a).context;
                                if ($context == null
                                        || $context.getPackageManager() == null
                                        || !i0_2.a($context.getPackageManager())) {
                                    canAuthenticate = false;
                                } else {
                                    final KeyguardManager $keyguardManager_1 =
                                            h0_2.a(((BiometricHost) mCanAuthenticateChecker.a).context);
                                    if ($keyguardManager_1 != null
                                            && h0_2.b($keyguardManager_1)) {
                                        canAuthenticate =
                                                mCanAuthenticateChecker.c() == 0;
                                    } else {
                                        canAuthenticate =
                                                mCanAuthenticateChecker.c() == 0;
                                    }
                                }
                            } else {
                                canAuthenticate =
                                        mCanAuthenticateChecker.c() == 0;
                            }
                        } else {
                            canAuthenticate = false;
                        }
                    }
                }
                // An unavailable result never reaches q(); it sets o.m and calls l() instead.
                if (!canAuthenticate) {
                    // Biometric authentication is unavailable.
                    biometricFragment.o.m = true;
                    biometricFragment.l();
                } else {
                    // The 600 ms delay applies only when o.o is set; otherwise q() runs at once on
                    // this thread.
                    if (biometricFragment.o.o) {
                        biometricFragment.n.postDelayed(new n_2(biometricFragment), 600L);
                    } else {
                        biometricFragment.q();
                    }
                }
            }
        }
    }
}
