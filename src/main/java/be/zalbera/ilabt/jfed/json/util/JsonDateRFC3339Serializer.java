/*
 * Jackson serializer that writes a java.util.Date as a single JSON string built by
 * RFC3339Util.dateToRFC3339String.
 */
package be.zalbera.ilabt.jfed.json.util;

import be.zalbera.ilabt.jfed.util.RFC3339Util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

public class JsonDateRFC3339Serializer extends JsonSerializer<Date> {
    @Override
    public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // The second argument is always true here; what it changes is decided inside RFC3339Util.
        String dateString = RFC3339Util.dateToRFC3339String(value, true);
        jgen.writeString(dateString);
    }
}
