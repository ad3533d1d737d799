// Stand-in for Joda-Time's LocalTime (obfuscated name i8.p_2): only the members the app calls,
// handing on to org.joda.time.LocalTime.
package i8;

import m8.a_2;

import org.joda.time.LocalTime;

public final class p_2 {
    final LocalTime value;

    private p_2(LocalTime value) {
        this.value = value;
    }

    /** LocalTime(instant, chronology). */
    public p_2(long instant, i8.a_2 chronology) {
        this(new LocalTime(instant, chronology == null ? null : chronology.chronology));
    }

    /** LocalTime.parse(text, formatter). */
    public static p_2 j(String text, a_2.Formatter formatter) {
        return new p_2(LocalTime.parse(text, formatter.formatter));
    }

    /** The Joda LocalTime. */
    public LocalTime toLocalTime() {
        return value;
    }
}
