// Stand-in for Joda-Time's BaseSingleFieldPeriod (obfuscated name j8.f_2): only the members the app calls.
package j8;

public abstract class f_2 {
    /** getValue(): the number of units. */
    public final int n;

    protected f_2(int value) {
        n = value;
    }
}
