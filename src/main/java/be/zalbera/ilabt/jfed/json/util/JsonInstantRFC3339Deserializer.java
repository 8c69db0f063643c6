/*
 * Jackson deserializer that reads the current token's text, parses it into a Date with
 * RFC3339Util, and converts that Date to an Instant.
 */
package be.zalbera.ilabt.jfed.json.util;

import be.zalbera.ilabt.jfed.util.RFC3339Util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.time.Instant;
import java.util.Date;

public class JsonInstantRFC3339Deserializer extends JsonDeserializer<Instant> {
    @Override
    public Instant deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        String date = p.getText();
        try {
            Date resDate = RFC3339Util.rfc3339StringToDate(date);
            // Because the value passes through Date.getTime, the Instant keeps only millisecond
            // precision.
            return Instant.ofEpochMilli(resDate.getTime());
        } catch (ParseException e) {
            // A parse failure leaves as an unchecked RuntimeException rather than an IOException,
            // so code that catches only IOException will not handle it.
            throw new RuntimeException(e);
        }
    }
}
