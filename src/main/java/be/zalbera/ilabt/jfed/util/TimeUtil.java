package be.zalbera.ilabt.jfed.util;

import java.time.Instant;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Time Util
 */
public class TimeUtil {
    
    private TimeUtil(){
        // util is static
    }

    /**
     * @param date a date with a time in the past
     * @return human readable string describing how long ago the date was
     *  e.g., "7 minutes ago"
     *  e.g., "3 days ago"
     * @see #calcAgo(Instant)
     */
    public static String calcAgo(Date date){
        return calcAgo(date.toInstant());
    }


    /**
     * @param date a date with a time in the past
     * @return human readable string describing how long ago the date was
     * e.g., "7 minutes ago"
     * e.g., "3 days ago"
     */
    public static String calcAgo(Instant date){
        return calcAgo(date, Instant.now());
    }

    /**
     * Calculate how long in the future "date" is compared to "now"
     * @param date date in the future
     * @return human readable string describing how long in the future the date is
     */
    public static String calcIn(Instant date){
        return calcIn(date, Instant.now());
    }

    /**
     * Calculate how long in the future "date" is compared to "now"
     * @param date date in the future
     * @param now current date
     * @return human readable string describing how long in the future the date is
     */
    public static String calcIn(Instant date, Instant now){
        long ms = date.toEpochMilli() - now.toEpochMilli();
        // From 5 seconds in the past up to under 4 seconds ahead everything counts as "almost
        // now".
        if(ms < -5000){
            return "in the past";
        }else if(ms < 4000){
            return "almost now";
        }else if(ms < 20000){
            return "in a few seconds";
        }else if(ms < 60000){
            return "in less than a minute";
        }

        // TimeUnit conversion truncates, e.g. 119999 ms is 1 minute.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms);
        if(minutes == 1){
            return "in one minute";
        }else if(minutes < 60){
            return "in " + minutes + " minutes";
        }

        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        if(hours == 1){
            return "in one hour";
        }else if(hours < 28){
            return "in " + hours + " hours";
        }

        long days = TimeUnit.MILLISECONDS.toDays(ms);
        if(days < 61){
            return "in " + days + " days";
        }else if(days < 365*2){
            // Months are approximated as 30 days and printed as a double, e.g. 90 days gives "in
            // more than 3.0 months"; from 730 days on years of 365 days are used.
            return "in more than " + Math.floor(days/30.0) + " months";
        }

        return "in more than " + Math.floor(days/365.0) + " years";
    }

    /**
     * @param date a date with a time in the past
     * @param now the "current" time
     * @return human readable string describing how long ago the date was relative to the "current" time
     * e.g., "7 minutes ago"
     * e.g., "3 days ago"
     */
    public static String calcAgo(Instant date, Instant now){
        long ms = now.toEpochMilli() - date.toEpochMilli();
        // Dates more than 5 seconds in the future are described as "in ..." by calcIn instead of
        // "ago".
        if(ms < -5000){
            return calcIn(date, now);
        }else if(ms < 4000){
            return "just now";
        }else if(ms < 20000){
            return "a few seconds ago";
        }else if(ms < 60000){
            return "less than a minute ago";
        }

        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms);
        if(minutes < 60){
            return minutes + " minutes ago";
        }

        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        // Same thresholds as calcIn: hours up to 27, days below 61, then 30-day months and, from
        // 730 days, 365-day years.
        if(hours < 28){
            return hours + " hours ago";
        }

        long days = TimeUnit.MILLISECONDS.toDays(ms);
        if(days < 61){
            return days + " days ago";
        }else if(days < 365*2){
            return "more than " + Math.floor(days/30.0) + " months ago";
        }

        return "more than " + Math.floor(days/365.0) + " years ago";
    }
}
