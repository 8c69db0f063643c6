/*
 * Turns a JSON string token into a GeniUrn for the properties annotated with it. A text that does
 * not parse is rethrown wrapped in an unchecked RuntimeException with the parse exception as
 * cause.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class JsonGeniUrnDeserializer extends JsonDeserializer<GeniUrn> {
    @Override
    public GeniUrn deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException {
        String urnText = parser.getText();
        try {
            return new GeniUrn(urnText);
        } catch (GeniUrn.GeniUrnParseException e) {
            throw new RuntimeException(e);
        }
    }
}
