// Stand-in for a class R8 moved under the name com.google.firebase.messaging.u_2 (not Firebase):
// AppAuth's CustomTabManager, whose fields n (context), o (client) and q (service connection)
// TokenServiceUtils reads when releasing the custom tabs connection. (R8 had merged it with
// androidx.biometric's BiometricPrompt.CryptoObject, which has its own stand-in.)
package com.google.firebase.messaging;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

public final class u_2 {
    /** The context the connection was bound from. */
    public final WeakReference<Context> n;
    /** The connected custom tabs client, or null. */
    public final AtomicReference<Object> o = new AtomicReference<>();
    /** The bound service connection, or null when none is bound. */
    public CustomTabsServiceConnection q;

    /** A custom tab manager for the context; no browser is bound, so q stays null. */
    public u_2(Context context) {
        this.n = new WeakReference<>(context);
    }
}
