// Stand-in for a class R8 moved under the name com.google.firebase.messaging.u_2 (not Firebase)
// that serves two roles in the app:
// - androidx.biometric's BiometricPrompt.CryptoObject, built from a Cipher (ReauthenticateActivity);
// - AppAuth's CustomTabManager, whose fields n (context), o (client) and q (service connection)
//   TokenServiceUtils reads when releasing the custom tabs connection.
package com.google.firebase.messaging;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;

public final class u_2 {
    /** CryptoObject role: the cipher. */
    public final Cipher a;

    /** CustomTabManager role: the context the connection was bound from. */
    public final WeakReference<Context> n;
    /** CustomTabManager role: the connected custom tabs client, or null. */
    public final AtomicReference<Object> o = new AtomicReference<>();
    /** CustomTabManager role: the bound service connection, or null when none is bound. */
    public CustomTabsServiceConnection q;

    /** A crypto object for the cipher. */
    public u_2(Cipher cipher) {
        this.a = cipher;
        this.n = new WeakReference<>(null);
    }

    /** A custom tab manager for the context; no browser is bound, so q stays null. */
    public u_2(Context context) {
        this.a = null;
        this.n = new WeakReference<>(context);
    }
}
