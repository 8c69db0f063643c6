/*
 * Jackson deserializer that takes the current JSON token's text and builds a GeniUrn from it with
 * the GeniUrn constructor.
 */
package be.zalbera.ilabt.jfed.json.util;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class JsonGeniUrnDeserializer extends JsonDeserializer<GeniUrn> {
    @Override
    public GeniUrn deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        String urnString = p.getText();
        try {
            return new GeniUrn(urnString);
        } catch (GeniUrn.GeniUrnParseException e) {
            throw new IOException("Invalid GeniUrn", e);
        }
    }
}
