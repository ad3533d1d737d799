// Stand-in for the crash-reporting library's feature switch (obfuscated package v4): only the
// members the app calls. Plain: no crash data is collected here, so the switch has nothing to do.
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

    public static final class Settings {
        public void setEnabled(Boolean enabled) {
        }
    }
}
