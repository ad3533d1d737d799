// Stand-in for Joda-Time's Days period (obfuscated name i8.j_2): only the members the app calls,
// values from org.joda.time.Days.
package i8;

import j8.f_2;

import org.joda.time.Days;

public final class j_2 extends f_2 {
    /** Days.SEVEN. */
    public static final j_2 v = new j_2(Days.SEVEN.getDays());

    private j_2(int days) {
        super(days);
    }

    /** Days.days(int). */
    public static j_2 a(int days) {
        return new j_2(Days.days(days).getDays());
    }
}
