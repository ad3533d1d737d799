// Stand-in for AppAuth's CustomTabManager: the fields TokenServiceUtils reads when releasing the
// custom tabs connection.
package net.openid.appauth.browser;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 * These fields are public here, where AppAuth keeps them private, and mClient holds Object rather
 * than a CustomTabsClient.
 */
public final class CustomTabManager {
    /** The context the connection was bound from. */
    public final WeakReference<Context> mContextRef;
    /** The connected custom tabs client, or null. */
    public final AtomicReference<Object> mClient = new AtomicReference<>();
    /** The bound service connection, or null when none is bound. */
    public CustomTabsServiceConnection mConnection;

    /** A custom tab manager for the context; no browser is bound, so mConnection stays null. */
    public CustomTabManager(Context context) {
        this.mContextRef = new WeakReference<>(context);
    }
}
