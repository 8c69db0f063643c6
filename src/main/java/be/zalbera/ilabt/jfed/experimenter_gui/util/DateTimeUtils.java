package be.zalbera.ilabt.jfed.experimenter_gui.util;

import java.time.Duration;
import java.time.format.DateTimeFormatter;

/** Date/time formats shown in the GUI (local time, no zone), and durations in words. */
public final class DateTimeUtils {
    public static final DateTimeFormatter DATE_HOUR_MINUTES_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    public static final DateTimeFormatter DATE_HOUR_MINUTES_SECONDS_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private DateTimeUtils() {
    }

    /**
     * "2 days, 3 hours and 5 minutes": the non-zero days, hours and minutes of the duration (seconds only for a
     * duration under a minute).
     */
    public static String prettyPrintDuration(Duration duration) {
        long seconds = Math.abs(duration.getSeconds());
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        StringBuilder parts = new StringBuilder();
        int count = 0;
        String[] texts = new String[3];
        if (days > 0) texts[count++] = plural(days, "day");
        if (hours > 0) texts[count++] = plural(hours, "hour");
        if (minutes > 0) texts[count++] = plural(minutes, "minute");
        if (count == 0)
            return plural(seconds, "second");
        for (int i = 0; i < count; i++) {
            if (i > 0)
                parts.append(i == count - 1 ? " and " : ", ");
            parts.append(texts[i]);
        }
        return parts.toString();
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }
}
