// Stand-in for Joda-Time's DateTime under its readable name (the same class as the obfuscated
// i8.c_2, which it extends): only the members the app calls, handing on to org.joda.time.DateTime.
package datetime;

import i8.c_2;

import org.joda.time.Chronology;
import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;

public class DateTimeValue extends c_2 {
    /** getMillis(): milliseconds since the epoch. */
    public final long millis;
    /** getChronology(): the Joda chronology (ISO, default zone unless parsed with an offset). */
    public final Chronology chronology;

    /** Now. */
    public DateTimeValue() {
        this(System.currentTimeMillis(), ISOChronology.getInstance());
    }

    /** The given local date and time (to the minute) in the default zone. */
    public DateTimeValue(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour) {
        this(new DateTime(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour));
    }

    public DateTimeValue(long millis) {
        this(millis, ISOChronology.getInstance());
    }

    public DateTimeValue(long millis, Chronology chronology) {
        super(millis, chronology == null ? ISOChronology.getInstance() : chronology);
        this.millis = millis;
        this.chronology = chronology == null ? ISOChronology.getInstance() : chronology;
    }

    public DateTimeValue(DateTime dateTime) {
        this(dateTime.getMillis(), dateTime.getChronology());
    }

    /** The same chronology at another instant. */
    public DateTimeValue withMillis(long newMillis) {
        return newMillis == millis ? this : new DateTimeValue(newMillis, chronology);
    }

    /** DateTime.parse: ISO-8601 text, keeping a parsed offset. */
    public static DateTimeValue parse(String text) {
        return new DateTimeValue(DateTime.parse(text));
    }

    /** toString(pattern). */
    public String format(String pattern) {
        return d(pattern);
    }
}
