// Stand-in for the crash-reporting library's entry point (obfuscated package v4): only the members
// the app calls. Plain: it records the reports it is given and whether collection is enabled.
package v4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CrashReporter {
    private static final CrashReporter INSTANCE = new CrashReporter();

    /** The reporter's settings. */
    public final Core core = new Core();

    private final List<Throwable> _reports = new ArrayList<>();

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    /** Records a non-fatal exception, when collection is enabled. */
    public void report(Throwable throwable) {
        if (throwable != null && core.isCrashCollectionEnabled()) {
            synchronized (_reports) {
                _reports.add(throwable);
            }
        }
    }

    /** The exceptions recorded so far. */
    public List<Throwable> getReports() {
        synchronized (_reports) {
            return Collections.unmodifiableList(new ArrayList<>(_reports));
        }
    }

    /** Collection settings. */
    public static final class Core {
        private volatile boolean _enabled = true;

        public void setCrashCollectionEnabled(boolean enabled) {
            _enabled = enabled;
        }

        public boolean isCrashCollectionEnabled() {
            return _enabled;
        }
    }
}
