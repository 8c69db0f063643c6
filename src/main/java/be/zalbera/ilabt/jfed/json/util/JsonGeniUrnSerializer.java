/*
 * Jackson serializer that writes a GeniUrn as the plain string from getValue, which is the text
 * JsonGeniUrnDeserializer reads back.
 */
package be.zalbera.ilabt.jfed.json.util;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class JsonGeniUrnSerializer extends JsonSerializer<GeniUrn> {
    @Override
    public void serialize(GeniUrn value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // The URN becomes a bare JSON string, never an object.
        gen.writeString(value.getValue());
    }
}
