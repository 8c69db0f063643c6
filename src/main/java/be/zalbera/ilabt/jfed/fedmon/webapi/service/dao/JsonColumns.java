/*
 * Reads and writes objects stored as JSON text with Dropwizard's ObjectMapper, turning Jackson
 * failures into RuntimeExceptions.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import io.dropwizard.jackson.Jackson;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/** Converts objects stored as a JSON column (resources, resource classes) from and to text. */
final class JsonColumns {
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    private JsonColumns() { }

    /**
     * A failure names the object's class; a null object gives JSON null.
     */
    static String toJson(Object o) {
        try {
            return MAPPER.writeValueAsString(o);
        } catch (IOException e) {
            throw new RuntimeException("Cannot convert " + o.getClass().getSimpleName() + " to JSON", e);
        }
    }

    static <T> T fromJson(String json, Class<T> c) {
        try {
            // Null text gives null; invalid JSON throws, and the message includes the text.
            return json == null ? null : MAPPER.readValue(json, c);
        } catch (IOException e) {
            throw new RuntimeException("Invalid " + c.getSimpleName() + " JSON in database: " + json, e);
        }
    }
}
