// Stand-in for the date-time serialiser the app uses for stored dates: only the members the app
// calls. Writes ISO-8601 text (Joda's DateTime.toString()), which DateTimeValue.parse reads back.
package serialisation;

import datetime.DateTimeValue;

public final class DateTimeSerialiser {
    public static final DateTimeSerialiser INSTANCE = new DateTimeSerialiser();

    private DateTimeSerialiser() {
    }

    public String serialise(DateTimeValue value) {
        return value.toDateTime().toString();
    }
}
