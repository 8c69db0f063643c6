package be.zalbera.ilabt.jfed.fedmon.spring_helpers;

import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Cron expression with six fields: second, minute, hour, day of month, month, day of week.
 * A field is "*", a value, a range "a-b", a step "* /n" or "a-b/n" (without the space), or a comma separated list
 * of those. Months and days of week may be given by (3 letter) name; day of week 0 and 7 are Sunday.
 * As in cron, when both day of month and day of week are restricted, a day matching either is used.
 */
public class CronSequenceGenerator {
    private static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
    private static final String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
    /** A date matching the expression is searched for at most this many years ahead. */
    private static final int MAX_YEARS = 5;

    private final String expression;
    private final TimeZone timeZone;
    private final BitSet seconds, minutes, hours, daysOfMonth, months, daysOfWeek;
    private final boolean domRestricted, dowRestricted;

    public CronSequenceGenerator(String expression, TimeZone timeZone) {
        this.expression = expression;
        this.timeZone = timeZone;
        final String[] f = expression.trim().split("\\s+");
        if (f.length != 6)
            throw new IllegalArgumentException("Cron expression must have 6 fields (second minute hour day month weekday): \"" + expression + "\"");
        seconds = parse(f[0], 0, 59, null, 0);
        minutes = parse(f[1], 0, 59, null, 0);
        hours = parse(f[2], 0, 23, null, 0);
        daysOfMonth = parse(f[3], 1, 31, null, 0);
        months = parse(f[4], 1, 12, MONTHS, 1);
        daysOfWeek = parse(f[5], 0, 7, DAYS, 0);
        if (daysOfWeek.get(7))
            daysOfWeek.set(0);
        domRestricted = !f[3].equals("*") && !f[3].equals("?");
        dowRestricted = !f[5].equals("*") && !f[5].equals("?");
    }

    private BitSet parse(String field, int min, int max, String[] names, int nameOffset) {
        final BitSet res = new BitSet(max + 1);
        for (String part : field.split(",")) {
            int step = 1;
            String range = part;
            final int slash = part.indexOf('/');
            if (slash >= 0) {
                step = Integer.parseInt(part.substring(slash + 1));
                range = part.substring(0, slash);
            }
            int from, to;
            if (range.equals("*") || range.equals("?")) {
                from = min;
                to = max;
            } else {
                final int dash = range.indexOf('-');
                from = value(dash >= 0 ? range.substring(0, dash) : range, names, nameOffset);
                to = dash >= 0 ? value(range.substring(dash + 1), names, nameOffset) : slash >= 0 ? max : from;
            }
            if (from < min || to > max || from > to || step < 1)
                throw new IllegalArgumentException("Invalid cron field \"" + field + "\" in \"" + expression + "\"");
            for (int i = from; i <= to; i += step)
                res.set(i);
        }
        return res;
    }

    private int value(String s, String[] names, int nameOffset) {
        if (names != null)
            for (int i = 0; i < names.length; i++)
                if (names[i].equalsIgnoreCase(s))
                    return i + nameOffset;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid value \"" + s + "\" in cron expression \"" + expression + "\"");
        }
    }

    private boolean dayMatches(Calendar c) {
        final boolean dom = daysOfMonth.get(c.get(Calendar.DAY_OF_MONTH));
        final boolean dow = daysOfWeek.get(c.get(Calendar.DAY_OF_WEEK) - 1);
        if (domRestricted && dowRestricted)
            return dom || dow;
        return dom && dow;
    }

    /**
     * The first time after the given date that matches the expression.
     * @throws IllegalStateException if no such time exists (within {@value #MAX_YEARS} years), e.g. for 31 February
     */
    public Date next(Date date) {
        final Calendar c = Calendar.getInstance(timeZone);
        c.setTime(date);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.SECOND, 1);
        final int lastYear = c.get(Calendar.YEAR) + MAX_YEARS;
        while (c.get(Calendar.YEAR) <= lastYear) {
            if (!months.get(c.get(Calendar.MONTH) + 1)) {
                c.add(Calendar.MONTH, 1);
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
            } else if (!dayMatches(c)) {
                c.add(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
            } else if (!hours.get(c.get(Calendar.HOUR_OF_DAY))) {
                c.add(Calendar.HOUR_OF_DAY, 1);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
            } else if (!minutes.get(c.get(Calendar.MINUTE))) {
                c.add(Calendar.MINUTE, 1);
                c.set(Calendar.SECOND, 0);
            } else if (!seconds.get(c.get(Calendar.SECOND))) {
                c.add(Calendar.SECOND, 1);
            } else {
                return c.getTime();
            }
        }
        throw new IllegalStateException("No next date for cron expression \"" + expression + "\"");
    }

    @Override
    public String toString() {
        return "CronSequenceGenerator{" + expression + " " + timeZone.getID() + "}";
    }
}
