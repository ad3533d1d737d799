// Stand-in for Joda-Time's ISOChronology (obfuscated name k8.o_2): only the members the app calls.
package k8;

import i8.a_2;

import org.joda.time.chrono.ISOChronology;

public final class o_2 extends a_2 {
    private o_2() {
        super(ISOChronology.getInstance());
    }

    /** getInstance(): ISO chronology in the default time zone. */
    public static o_2 P() {
        return new o_2();
    }
}
