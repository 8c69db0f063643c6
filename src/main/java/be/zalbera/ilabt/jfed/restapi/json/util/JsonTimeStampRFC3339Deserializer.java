/*
 * Reads a JSON string in RFC 3339 form into a java.sql.Timestamp. RFC3339Util parses the text to a
 * Date, and that Date's epoch milliseconds become the Timestamp.
 */
package be.zalbera.ilabt.jfed.restapi.json.util;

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
    public Timestamp deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException, JsonProcessingException {
        String date = jsonParser.getText();
        try {
            final Date resDate = RFC3339Util.rfc3339StringToDate(date);
            // The conversion goes through getTime(), so the result carries millisecond precision
            // and nothing finer.
            return new Timestamp(resDate.getTime());
        } catch (ParseException e) {
            // A string RFC3339Util cannot parse surfaces as an unchecked RuntimeException wrapping
            // the ParseException.
            throw new RuntimeException(e);
        }
    }
}
