// Stand-in for Joda-Time's Chronology (obfuscated name i8.a_2): only the members the app calls,
// handing on to a real org.joda.time.Chronology.
package i8;

import org.joda.time.Chronology;
import org.joda.time.DurationField;
import org.joda.time.chrono.ISOChronology;

public class a_2 {
    /** The Joda chronology this stands for. */
    public final Chronology chronology;

    public a_2(Chronology chronology) {
        this.chronology = chronology == null ? ISOChronology.getInstance() : chronology;
    }

    /** days(): the chronology's days duration field. */
    public Field h() {
        return new Field(chronology.days());
    }

    /** Stand-in for Joda's DurationField: only the members the app calls. */
    public static final class Field {
        private final DurationField _field;

        Field(DurationField field) {
            _field = field;
        }

        /** getDifference(minuendInstant, subtrahendInstant): whole units between two instants. */
        public int c(long minuendInstant, long subtrahendInstant) {
            return _field.getDifference(minuendInstant, subtrahendInstant);
        }
    }
}
