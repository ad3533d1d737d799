// Stand-in for androidx.browser's CustomTabsServiceConnection (obfuscated name h3.q3_2): only a
// type in the app, handed to Context.unbindService.
package h3;

import android.content.ServiceConnection;

public abstract class q3_2 implements ServiceConnection {
}
