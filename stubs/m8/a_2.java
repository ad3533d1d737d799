// Stand-in for Joda-Time's DateTimeFormat (obfuscated name m8.a_2) and the DateTimeFormatter it
// returns: only the members the app calls, handing on to org.joda.time.format.
package m8;

import i8.n_2;
import i8.p_2;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class a_2 {
    private a_2() {
    }

    /** DateTimeFormat.forPattern(pattern). */
    public static Formatter a(String pattern) {
        return new Formatter(DateTimeFormat.forPattern(pattern));
    }

    /** Stand-in for Joda's DateTimeFormatter. */
    public static final class Formatter {
        /** The Joda formatter. */
        public final DateTimeFormatter formatter;

        Formatter(DateTimeFormatter formatter) {
            this.formatter = formatter;
        }

        /** print(ReadablePartial) of a local time. */
        public String b(p_2 time) {
            return formatter.print(time.toLocalTime());
        }

        /** print(ReadablePartial) of a local date. */
        public String b(n_2 date) {
            return formatter.print(date.toLocalDate());
        }
    }
}
