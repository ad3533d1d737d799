// Stand-in for androidx.browser's CustomTabsIntent and its Builder: the browser tab the sign-in step
// would open.
package androidx.browser.customtabs;

import android.content.Intent;

public final class CustomTabsIntent {
    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public static final class Builder {
        /** A plain view intent; the stand-in sign-in step opens no browser. */
        public CustomTabsIntent build() {
            return new CustomTabsIntent(new Intent(Intent.ACTION_VIEW));
        }
    }
}
