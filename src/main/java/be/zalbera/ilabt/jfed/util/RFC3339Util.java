package be.zalbera.ilabt.jfed.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import javax.annotation.Nonnull;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** RFC 3339 / ISO 8601 date strings, such as "2015-11-30T10:00:00Z" or "2015-11-30T11:00:00.123+01:00". */
public class RFC3339Util {
    private static final Pattern DATE_TIME = Pattern.compile(
            "([+-]?\\d{4,})-(\\d\\d)-(\\d\\d)(?:[Tt ](\\d\\d):(\\d\\d)(?::(\\d\\d)(?:[.,](\\d+))?)?)?\\s*([Zz]|[+-]\\d\\d(?::?\\d\\d)?)?");

    private RFC3339Util() {
    }

    /** @return the date in UTC ("Z"), without milliseconds. */
    public static String dateToRFC3339String(@Nonnull Date date) {
        return dateToRFC3339String(date, true);
    }

    /** @param utc true: UTC with "Z"; false: the local time zone with its offset. No milliseconds. */
    public static String dateToRFC3339String(@Nonnull Date date, boolean utc) {
        return dateToRFC3339String(date, utc, false, true);
    }

    /**
     * @param utc          true: UTC with "Z"; false: the local time zone with its offset
     * @param withMillis   add milliseconds (".123")
     * @param colonInOffset write a local offset as "+01:00" (true) or "+0100" (false)
     */
    public static String dateToRFC3339String(@Nonnull Date date, boolean utc, boolean withMillis, boolean colonInOffset) {
        return instantToRFC3339String(date.toInstant(), utc, withMillis, colonInOffset);
    }

    public static String instantToRFC3339String(@Nonnull Instant instant) {
        return instantToRFC3339String(instant, true, false, true);
    }

    /** Same arguments as {@link #dateToRFC3339String(Date, boolean, boolean, boolean)}. */
    public static String instantToRFC3339String(@Nonnull Instant instant, boolean utc, boolean withMillis, boolean colonInOffset) {
        ZonedDateTime t = instant.atZone(utc ? ZoneOffset.UTC : ZoneId.systemDefault());
        StringBuilder res = new StringBuilder();
        int year = t.getYear();
        res.append(year < 0 ? "-" : "").append(String.format("%04d", Math.abs(year)));
        res.append(String.format("-%02d-%02dT%02d:%02d:%02d", t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()));
        if (withMillis)
            res.append(String.format(".%03d", t.getNano() / 1000000));
        int offset = t.getOffset().getTotalSeconds();
        if (utc || offset == 0)
            res.append('Z');
        else {
            int abs = Math.abs(offset) / 60;
            res.append(offset < 0 ? '-' : '+').append(String.format("%02d", abs / 60))
                    .append(colonInOffset ? ":" : "").append(String.format("%02d", abs % 60));
        }
        return res.toString();
    }

    /** Parses a full RFC 3339 date-time (a missing offset is read as UTC). */
    public static Date rfc3339StringToDate(@Nonnull String s) throws ParseException {
        return parse(s, true);
    }

    /** Parses ISO 8601 leniently: the time, seconds and offset may be left out (UTC is assumed). */
    public static Date iso8601StringToDate(@Nonnull String s) throws ParseException {
        return parse(s, false);
    }

    private static Date parse(String s, boolean needTime) throws ParseException {
        if (s == null)
            throw new ParseException("date is null", 0);
        Matcher m = DATE_TIME.matcher(s.trim());
        if (!m.matches() || (needTime && m.group(4) == null))
            throw new ParseException("Not an RFC 3339 date: \"" + s + "\"", 0);
        try {
            LocalDateTime local = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                    m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                    m.group(6) == null ? 0 : Integer.parseInt(m.group(6)),
                    m.group(7) == null ? 0 : Integer.parseInt((m.group(7) + "00000000").substring(0, 9)));
            String off = m.group(8);
            ZoneOffset offset;
            if (off == null || off.equalsIgnoreCase("Z"))
                offset = ZoneOffset.UTC;
            else {
                String digits = off.substring(1).replace(":", "");
                int h = Integer.parseInt(digits.substring(0, 2));
                int min = digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0;
                offset = ZoneOffset.ofHoursMinutes(off.charAt(0) == '-' ? -h : h, off.charAt(0) == '-' ? -min : min);
            }
            return Date.from(local.toInstant(offset));
        } catch (RuntimeException e) {
            throw new ParseException("Invalid date \"" + s + "\": " + e.getMessage(), 0);
        }
    }

    /** Jackson: writes a Timestamp as an RFC 3339 string (UTC, with milliseconds). */
    public static class TimeStampJsonSerializer extends JsonSerializer<Timestamp> {
        @Override
        public void serialize(Timestamp value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeString(dateToRFC3339String(value, true, true, true));
        }
    }

    /** Jackson: reads a Timestamp from an RFC 3339 string. */
    public static class TimeStampJsonDeserializer extends JsonDeserializer<Timestamp> {
        @Override
        public Timestamp deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            String text = p.getValueAsString();
            if (text == null || text.isEmpty())
                return null;
            try {
                return new Timestamp(rfc3339StringToDate(text).getTime());
            } catch (ParseException e) {
                throw ctxt.weirdStringException(text, Timestamp.class, e.getMessage());
            }
        }
    }
}
