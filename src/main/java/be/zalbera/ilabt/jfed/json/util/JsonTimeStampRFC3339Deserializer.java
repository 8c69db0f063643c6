/*
 * Jackson deserializer that parses the current token's text into a Date with RFC3339Util and wraps
 * its epoch milliseconds in a java.sql.Timestamp.
 */
package be.zalbera.ilabt.jfed.json.util;

import be.zalbera.ilabt.jfed.util.RFC3339Util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

public class JsonTimeStampRFC3339Deserializer extends JsonDeserializer<Timestamp> {
    @Override
    public Timestamp deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        String date = p.getText();
        try {
            Date resDate = RFC3339Util.rfc3339StringToDate(date);
            // The resulting Timestamp has only millisecond precision, and its nanosecond field is
            // derived from those milliseconds.
            return new Timestamp(resDate.getTime());
        } catch (ParseException e) {
            // Parse errors are rethrown unchecked as RuntimeException, not as IOException.
            throw new RuntimeException(e);
        }
    }
}
