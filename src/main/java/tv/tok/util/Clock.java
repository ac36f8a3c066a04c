package tv.tok.util;

import java.util.Date;

/**
 * Current time, corrected by the offset to a reference clock (NTP) once one is known.
 */
public final class Clock {

    private static volatile long offset;

    private Clock() {
    }

    public static Date now() {
        return new Date(System.currentTimeMillis() + offset);
    }

    /**
     * Reference time minus local time, in milliseconds.
     */
    public static void setOffset(long millis) {
        offset = millis;
    }
}
