package be.zalbera.jfed.gts_highlevel.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps a time given in the XML as seconds since the Unix epoch to a UTC ZonedDateTime.
 */
public class UnixEpochToZonedDateTimeAdapter extends XmlAdapter<Long, ZonedDateTime> {
    @Override
    public ZonedDateTime unmarshal(Long epochSeconds) {
        return epochSeconds == null ? null : ZonedDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneOffset.UTC);
    }

    @Override
    public Long marshal(ZonedDateTime time) {
        return time == null ? null : time.toEpochSecond();
    }
}
