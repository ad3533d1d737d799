// Stand-in for Joda-Time's DateTime (obfuscated name i8.c_2): only the members the app calls.
// datetime.DateTimeValue is the same type under its readable name (it extends this class).
package i8;

import j8.d_2;

import org.joda.time.Chronology;

public class c_2 extends d_2 {
    /** Now, in the ISO chronology and the default zone. */
    public c_2() {
        this(System.currentTimeMillis(), null);
    }

    public c_2(long millis) {
        this(millis, null);
    }

    protected c_2(long millis, Chronology chronology) {
        super(millis, chronology);
    }
}
