package be.zalbera.ilabt.jfed.ui.javafx.util;

import java.util.concurrent.TimeUnit;

/** Formats a time span for people. */
public final class TimeUtils {
    private static final TimeUnit[] UNITS = {TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS, TimeUnit.MILLISECONDS};
    private static final String[] NAMES = {"day", "hour", "minute", "second", "millisecond"};

    private TimeUtils() {
    }

    /**
     * Formats millis in the units from largestUnit down to smallestUnit, giving at most maxParts non-zero parts
     * (e.g. "2 days 3 hours"); the rest is dropped. A span below smallestUnit is "0 &lt;smallest unit&gt;s".
     */
    public static String formatMillis(long millis, TimeUnit largestUnit, TimeUnit smallestUnit, int maxParts) {
        StringBuilder res = new StringBuilder();
        long rest = Math.abs(millis);
        int parts = 0;
        for (int i = 0; i < UNITS.length && parts < maxParts; i++) {
            TimeUnit unit = UNITS[i];
            if (unit.compareTo(largestUnit) > 0 || unit.compareTo(smallestUnit) < 0)
                continue;
            long n = unit.convert(rest, TimeUnit.MILLISECONDS);
            if (n > 0) {
                rest -= TimeUnit.MILLISECONDS.convert(n, unit);
                if (res.length() > 0)
                    res.append(' ');
                res.append(n).append(' ').append(NAMES[i]).append(n == 1 ? "" : "s");
                parts++;
            }
        }
        if (res.length() == 0)
            return "0 " + NAMES[indexOf(smallestUnit)] + "s";
        return (millis < 0 ? "-" : "") + res;
    }

    private static int indexOf(TimeUnit unit) {
        for (int i = 0; i < UNITS.length; i++)
            if (UNITS[i] == unit)
                return i;
        return UNITS.length - 1;
    }
}
