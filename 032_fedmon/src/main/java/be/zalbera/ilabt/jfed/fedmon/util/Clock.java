/*
 * Holds one process-wide CurrentTimeProvider in a static field and routes every static time query
 * through it, so callers read the current time from whichever provider was last installed with
 * set. Providers only have to supply currentTimeMillis, because the abstract base derives Instant,
 * Date and Timestamp from that one value, and nowRFC3339 formats the provider's Date. The test
 * provider returns a fixed base plus an adjustable offset, so its time stands still until a setter
 * moves it. lockProvider and unlockProvider toggle a flag that set checks, and reset clears that
 * flag before reinstalling the system-clock provider.
 */
package be.zalbera.ilabt.jfed.fedmon.util;

import be.zalbera.ilabt.jfed.util.RFC3339Util;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;

/**
 * Allows tests to offset the time
 */
@Deprecated
public class Clock {

    @Deprecated
    public static interface CurrentTimeProvider {
        long currentTimeMillis();

        Instant nowInstant();

        Date nowDate();

        Timestamp nowTimestamp();
    }

    /**
     * Each conversion calls currentTimeMillis once, so a subclass needs to implement only that
     * method, and with a frozen clock all four views agree.
     */
    @Deprecated
    public static abstract class AbstractCurrentTimeProvider implements CurrentTimeProvider {
        @Override
        public Instant nowInstant() {
            return Instant.ofEpochMilli(currentTimeMillis());
        }

        @Override
        public Date nowDate() {
            return new Date(currentTimeMillis());
        }

        @Override
        public Timestamp nowTimestamp() {
            return new Timestamp(currentTimeMillis());
        }
    }

    @Deprecated
    public static class DefaultCurrentTimeProvider extends AbstractCurrentTimeProvider {
        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    }

    @Deprecated
    public static class DefaultTestTimeProvider extends AbstractCurrentTimeProvider {
        private final long base;
        private long offset = 0;

        public DefaultTestTimeProvider() {
            this(1448885400000l);
        }

        public DefaultTestTimeProvider(long base) {
            this.base = base;
        }

        @Override
        public long currentTimeMillis() {
            return base + offset;
        }

        public void setNowOffsetMillis(long offset) {
            this.offset = offset;
        }

        public void setNowOffsetMinutes(long offset) {
            this.offset = offset * 60 * 1000;
        }

        /**
         * Both branches store target minus base: with base 1000 and a target of 400 the offset
         * becomes -600, and a target of 1500 gives 500.
         */
        public void setNowOffset(Timestamp target) {
            if (base > target.getTime())
                this.offset = -(base - target.getTime());
            else
                this.offset = target.getTime() - base;
        }

        public void relativeNowOffsetMillis(long offset) {
            this.offset += offset;
        }

        public void relativeNowOffsetMinutes(long offset) {
            this.offset += offset * 60 * 1000;
        }
    }

    private static CurrentTimeProvider impl = new DefaultCurrentTimeProvider();

    public static CurrentTimeProvider get() {
        return impl;
    }

    public static void set(CurrentTimeProvider impl) {
        // The lock is only checked when assertions are enabled with -ea; otherwise set replaces
        // the provider even while locked.
        assert (!locked);
        Clock.impl = impl;
    }

    private static boolean locked = false;

    public static void lockProvider() {
        locked = true;
    }

    public static void unlockProvider() {
        locked = false;
    }

    public static void reset() {
        locked = false;
        set(new DefaultCurrentTimeProvider());
    }

    public static long currentTimeMillis() {
        return impl.currentTimeMillis();
    }

    public static Instant nowInstant() {
        return impl.nowInstant();
    }

    public static Date nowDate() {
        return impl.nowDate();
    }

    public static Timestamp nowTimestamp() {
        return impl.nowTimestamp();
    }

    public static String nowRFC3339() {
        return RFC3339Util.dateToRFC3339String(impl.nowDate(), true);
    }

}
