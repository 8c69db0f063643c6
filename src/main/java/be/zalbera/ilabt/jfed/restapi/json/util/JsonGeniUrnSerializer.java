/*
 * Writes a GeniUrn as a JSON string holding its getValue() text, which JsonGeniUrnDeserializer
 * turns back into a GeniUrn.
 */
package be.zalbera.ilabt.jfed.restapi.json.util;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class JsonGeniUrnSerializer extends JsonSerializer<GeniUrn> {
    @Override
    public void serialize(GeniUrn urn, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException {
        String urnString = urn.getValue();
        jsonGenerator.writeString(urnString);
    }
}
