/*
 * Keeps one process-wide time provider in a static field, and every static time query here goes
 * through it. Tests can install a provider with controllable time through set, and reset puts the
 * system clock back. A provider only has to implement currentTimeMillis, because the abstract base
 * builds the Instant, Date and Timestamp views from it. An assert in set checks the lock flag.
 */
package be.zalbera.ilabt.jfed.fedmon.util;

import be.zalbera.ilabt.jfed.util.RFC3339Util;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;

/**
 * Clock that can be replaced with a mock clock (for testing)
 *
 */
@Deprecated
public class Clock {
    
    @Deprecated
    public interface CurrentTimeProvider {
        long currentTimeMillis();
        Instant nowInstant();
        java.util.Date nowDate();
        java.sql.Timestamp nowTimestamp();
    }
    
    /**
     * Each derived value calls currentTimeMillis again, so a subclass only supplies that one
     * method, and two separate calls may see different times.
     */
    @Deprecated
    public static abstract class AbstractCurrentTimeProvider implements CurrentTimeProvider {
        public Instant nowInstant() {
            return Instant.ofEpochMilli(currentTimeMillis());
        }
        
        public java.util.Date nowDate() {
            return new java.util.Date(currentTimeMillis());
        }
        
        public java.sql.Timestamp nowTimestamp() {
            return new java.sql.Timestamp(currentTimeMillis());
        }
    }
    
    @Deprecated
    public static class DefaultCurrentTimeProvider extends AbstractCurrentTimeProvider {
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    }
    
    /**
     * This clock is so we can override the 'now' time in tests.
     * 
     * Basically, it's a fixed base time, but with a changing offset!
     * Be sure NOT to use it for PRODUCTION!
     */
    @Deprecated
    public static class DefaultTestTimeProvider extends AbstractCurrentTimeProvider {
        /**
         * Fixed at construction; currentTimeMillis returns base plus offset, so the reported time
         * does not advance unless the offset is changed.
         */
        private final long base;
        private long offset=0;
        
        public DefaultTestTimeProvider() {
            this(1448885400000l);
        }

        public DefaultTestTimeProvider(long base) {
            this.base = base;
        }

        @Override
        public long currentTimeMillis() {
            return base+offset;
        }
        
        public void setNowOffsetMillis(long offset) {
            this.offset = offset;
        }
        
        public void setNowOffsetMinutes(long offset) {
            // Replaces the offset rather than adding to it: 5 minutes becomes 5*60*1000 = 300000
            // ms.
            this.offset = offset * 60 * 1000l;
        }
        
        public void setNowOffset(Timestamp target){
            // Both branches yield target minus base; with base 10000 and target 4000 the offset is
            // -6000, so currentTimeMillis then returns exactly 4000.
            if(base > target.getTime()){
                this.offset = -(base - target.getTime());
            } else {
                this.offset = target.getTime() - base;
            }
        }
        
        public void relativeNowOffsetMillis(long offset) {
            // Adds to the existing offset: after setNowOffsetMillis(1000),
            // relativeNowOffsetMillis(500) leaves 1500.
            this.offset += offset;
        }
        
        public void relativeNowOffsetMinutes(long offset) {
            this.offset += offset * 60*1000l;
        }
        
    }
    
    /**
     * Starts on the system clock until set replaces it.
     */
    private static CurrentTimeProvider impl = new DefaultCurrentTimeProvider();

    public static CurrentTimeProvider get() {
        return impl;
    }
    
    public static void set(CurrentTimeProvider impl){
        // The lock is enforced only when assertions are enabled; without them a locked provider is
        // still replaced.
        assert ! locked;
        Clock.impl = impl;
    }

    private static boolean locked=false;
    
    public static void lockProvider(){
        locked=true;
    }
    
    public static void unlockProvider(){
        locked=false;
    }
    
    public static void reset(){
        // Clears the lock before calling set so the assertion there cannot fail.
        locked = false;
        set(new DefaultCurrentTimeProvider());
    }

    public static long currentTimeMillis() {
        return impl.currentTimeMillis();
    }
    
    public static Instant nowInstant(){
        return impl.nowInstant();
    }
    
    public static java.util.Date nowDate(){
        return impl.nowDate();
    }
    
    public static java.sql.Timestamp nowTimestamp(){
        return impl.nowTimestamp();
    }
    
    public static String nowRFC3339(){
        // Formats the current provider's Date, so the string shows the same mocked time as the
        // other accessors.
        return RFC3339Util.dateToRFC3339String(impl.nowDate(), true);
    }
}
