/*
 * Reads a JSON string in RFC 3339 form into a Timestamp by parsing it with RFC3339Util to a Date
 * and keeping that Date's millisecond epoch value.
 */
package be.zalbera.ilabt.jfed.restapi.json;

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
            return new Timestamp(resDate.getTime());
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}
