/*
 * Hands out timestamps as millisecond offsets from one base time.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Fixed base time, ten minutes before the default test time, from which test timestamps are offset.
 */
@Deprecated
public class TestClock {
    /**
     * With default test time T, base is T-600000 ms, so getOffsetMinutes(5) returns T-300000 ms.
     */
    private long base = new Clock.DefaultTestTimeProvider().currentTimeMillis() - 10*60*1000;

    private static TestClock testClock;

    /**
     * Created on the first call and reused, so base stays fixed for the rest of the JVM.
     */
    public static TestClock get() {
        if (testClock == null)
            testClock = new TestClock();
        return testClock;
    }

    public Date getBaseDate() {
        return new Date(base);
    }
    public Timestamp getBase() {
        return new Timestamp(base);
    }
    public Timestamp getOffsetMillis(long offsetMs) {
        return new Timestamp(base+offsetMs);
    }
    public Timestamp getOffsetSeconds(long offsetS) {
        return new Timestamp(base+(offsetS*1000));
    }
    public Timestamp getOffsetMinutes(long offsetMin) {
        return new Timestamp(base+(offsetMin*60*1000));
    }
}
