/*
 * Jackson serializer that converts an Instant to a Date and writes it as a string formatted by
 * RFC3339Util.dateToRFC3339String.
 */
package be.zalbera.ilabt.jfed.json.util;

import be.zalbera.ilabt.jfed.util.RFC3339Util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Date;
import java.time.Instant;

public class JsonInstantRFC3339Serializer extends JsonSerializer<Instant> {
    @Override
    public void serialize(Instant value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // Date.from is the static method inherited from java.util.Date; it drops digits below the
        // millisecond and throws IllegalArgumentException for instants outside the range Date can
        // hold.
        String dateString = RFC3339Util.dateToRFC3339String(Date.from(value), true);
        jgen.writeString(dateString);
    }
}
