/*
 * A Jackson deserializer that builds a GeniUrn from the text of the current JSON token.
 */
package be.zalbera.ilabt.jfed.restapi.json.util;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class JsonGeniUrnDeserializer extends JsonDeserializer<GeniUrn> {
    @Override
    public GeniUrn deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException, JsonProcessingException {
        String urnText = jsonParser.getText();
        try {
            // Text that GeniUrn cannot parse is wrapped in an unchecked RuntimeException, not a
            // Jackson exception, and leaves deserialize that way.
            return new GeniUrn(urnText);
        } catch (GeniUrn.GeniUrnParseException e) {
            throw new RuntimeException(e);
        }
    }
}
