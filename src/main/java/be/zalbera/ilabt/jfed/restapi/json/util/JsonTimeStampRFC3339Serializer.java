/*
 * Writes a Timestamp as an RFC 3339 string through RFC3339Util. Timestamp extends Date, so it is
 * passed in directly.
 */
package be.zalbera.ilabt.jfed.restapi.json.util;

import be.zalbera.ilabt.jfed.util.RFC3339Util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Timestamp;

public class JsonTimeStampRFC3339Serializer extends JsonSerializer<Timestamp> {
    @Override
    public void serialize(Timestamp date, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException {
        String dateString = RFC3339Util.dateToRFC3339String(date, true);
        jsonGenerator.writeString(dateString);
    }
}
