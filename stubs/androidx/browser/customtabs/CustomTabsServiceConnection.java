// Stand-in for androidx.browser's CustomTabsServiceConnection: only a type in the app, handed to
// Context.unbindService.
package androidx.browser.customtabs;

import android.content.ServiceConnection;

/**
 * Leaves onServiceConnected abstract; androidx implements it.
 */
public abstract class CustomTabsServiceConnection implements ServiceConnection {
}
