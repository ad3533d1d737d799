// Stand-in for Joda-Time's LocalDate (obfuscated name i8.n_2): only the members the app calls,
// handing on to org.joda.time.LocalDate.
package i8;

import j8.d_2;

import org.joda.time.LocalDate;

public final class n_2 implements Comparable<n_2> {
    final LocalDate value;

    /** LocalDate(instant, chronology). */
    public n_2(long instant, a_2 chronology) {
        value = new LocalDate(instant, chronology == null ? null : chronology.chronology);
    }

    /** toDateTimeAtStartOfDay(). */
    public d_2 i() {
        return new c_2(value.toDateTimeAtStartOfDay().getMillis());
    }

    /** compareTo. */
    public int a(n_2 other) {
        return value.compareTo(other.value);
    }

    @Override
    public int compareTo(n_2 other) {
        return a(other);
    }

    /** The Joda LocalDate. */
    public LocalDate toLocalDate() {
        return value;
    }
}
