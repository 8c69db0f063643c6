package be.zalbera.ilabt.jfed.fedmon.spring_helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CronSequenceGeneratorTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static Date utc(String s) throws Exception {
        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(UTC);
        return f.parse(s);
    }

    /** Saturday noon, as FedmonLogic uses it: "0 " + the 5 field cron line of a frequency. */
    @Test
    public void nextIsFirstMatchingTimeAfterTheDate() throws Exception {
        final CronSequenceGenerator saturdayNoon = new CronSequenceGenerator("0 0 12 * * 6", UTC);
        assertEquals(utc("2026-12-19 12:00:00"), saturdayNoon.next(utc("2026-12-17 01:00:00")));
        assertEquals(utc("2026-12-26 12:00:00"), saturdayNoon.next(utc("2026-12-19 12:00:00")));
        assertEquals(utc("2026-12-17 01:15:00"), new CronSequenceGenerator("0 */15 * * * *", UTC).next(utc("2026-12-17 01:00:00")));
    }

    /** A day that never comes (the "never run" frequency uses 31 February) has no next date. */
    @Test(expected = IllegalStateException.class)
    public void impossibleDateHasNoNext() throws Exception {
        new CronSequenceGenerator("0 3 3 31 2 *", UTC).next(utc("2026-12-17 01:00:00"));
    }
}
