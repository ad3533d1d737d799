// Stand-in for the date-time serialiser the app uses for stored dates (its real name is not known):
// only the members the app calls. Writes ISO-8601 text (Joda's DateTime.toString()), which
// DateTime.parse reads back.
package serialisation;

import org.joda.time.DateTime;

public final class DateTimeSerialiser {
    public static final DateTimeSerialiser INSTANCE = new DateTimeSerialiser();

    private DateTimeSerialiser() {
    }

    public String serialise(DateTime value) {
        return value.toString();
    }
}
