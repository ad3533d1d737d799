// Stand-in for the crash-reporting library's feature switch (obfuscated package v4): only the
// members the app calls. Plain: it records whether the feature was enabled.
package v4;

public final class FeatureSwitch {
    private static final FeatureSwitch INSTANCE = new FeatureSwitch();

    /** The switch's settings. */
    public final Settings settings = new Settings();

    private FeatureSwitch() {
    }

    public static FeatureSwitch getInstance() {
        return INSTANCE;
    }

    /** The enabled flag; null until set. */
    public static final class Settings {
        private volatile Boolean _enabled;

        public void setEnabled(Boolean enabled) {
            _enabled = enabled;
        }

        public Boolean getEnabled() {
            return _enabled;
        }
    }
}
