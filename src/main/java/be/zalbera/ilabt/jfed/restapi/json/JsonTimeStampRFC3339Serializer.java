/*
 * Writes a Timestamp as a JSON string in RFC 3339 form, formatted by RFC3339Util, as the
 * counterpart of JsonTimeStampRFC3339Deserializer.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.util.RFC3339Util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Timestamp;

public class JsonTimeStampRFC3339Serializer extends JsonSerializer<Timestamp> {

    @Override
    public void serialize(Timestamp date, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        String dateString = RFC3339Util.dateToRFC3339String(date, true);
        jgen.writeString(dateString);
    }
}
