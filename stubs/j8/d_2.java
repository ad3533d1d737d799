// Stand-in for Joda-Time's BaseDateTime/AbstractInstant (obfuscated name j8.d_2): an instant with
// its chronology; only the members the app calls. i8.c_2 (DateTime) and datetime.DateTimeValue extend it.
package j8;

import i8.a_2;

import org.joda.time.Chronology;
import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;

public abstract class d_2 {
    /** getMillis(): milliseconds since the epoch. */
    public final long n;
    /** getChronology(). */
    public final a_2 o;

    protected d_2(long millis, Chronology chronology) {
        Chronology chrono = chronology == null ? ISOChronology.getInstance() : chronology;
        n = millis;
        o = new a_2(chrono);
    }

    /** getChronology(). */
    public a_2 a() {
        return o;
    }

    /** getMillis(). */
    public long b() {
        return n;
    }

    /** toString(pattern): the instant formatted with a Joda-Time pattern. */
    public String d(String pattern) {
        return toDateTime().toString(pattern);
    }

    /** The Joda DateTime for this instant. */
    public DateTime toDateTime() {
        return new DateTime(n, o.chronology);
    }

    /** ISO-8601 text, as Joda's DateTime.toString(). */
    @Override
    public String toString() {
        return toDateTime().toString();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof d_2)) {
            return false;
        }
        d_2 that = (d_2) other;
        return n == that.n && o.chronology.equals(that.o.chronology);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(n) ^ o.chronology.hashCode();
    }
}
