// Stand-in for the crash-reporting library's entry point (obfuscated package v4): only the members
// the app calls. Plain: a report goes to the device log while collection is enabled.
package v4;

import android.util.Log;

public final class CrashReporter {
    private static final CrashReporter INSTANCE = new CrashReporter();

    /** The reporter's settings. */
    public final Core core = new Core();

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    /** Reports a non-fatal exception, when collection is enabled. */
    public void report(Throwable throwable) {
        if (throwable != null && core._enabled) {
            Log.e("CrashReporter", "Non-fatal exception reported", throwable);
        }
    }

    /** Collection settings. */
    public static final class Core {
        private volatile boolean _enabled = true;

        public void setCrashCollectionEnabled(boolean enabled) {
            _enabled = enabled;
        }
    }
}
