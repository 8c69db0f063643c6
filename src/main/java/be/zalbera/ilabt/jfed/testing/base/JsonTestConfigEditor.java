/*
 * Converts configs of one class to and from indented JSON text through a single shared Jackson
 * mapper. Reading treats blank text as an empty object, and writing with no config writes the
 * result of reading "{}". This way both directions share one notion of the default config. Any
 * JSON failure comes out as an IllegalArgumentException that names the config class.
 */
package be.zalbera.ilabt.jfed.testing.base;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Edits a config as indented JSON. The default config is the one the config class's no-argument constructor makes
 * (or "{}" parsed, when it has none).
 */
public class JsonTestConfigEditor<C extends ApiTestConfig> implements ApiTestConfigEditor<C> {
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    @Nonnull
    private final Class<C> configClass;

    public JsonTestConfigEditor(@Nonnull Class<C> configClass) {
        this.configClass = configClass;
    }

    @Nonnull
    @Override
    public String toEditableText(@Nullable C config) {
        try {
            // A null config is replaced by the config parsed from "{}", so the text shows the
            // class's default values. If that parse fails, the IllegalArgumentException from
            // fromEditableText passes through uncaught.
            return MAPPER.writeValueAsString(config == null ? fromEditableText("{}") : config);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write " + configClass.getSimpleName() + " as JSON: " + e.getMessage(), e);
        }
    }

    @Nonnull
    @Override
    public C fromEditableText(@Nonnull String text) throws IllegalArgumentException {
        try {
            // Text holding only whitespace, such as "  \n", is parsed as "{}" and gives a default
            // config, not an error.
            C res = MAPPER.readValue(text.trim().isEmpty() ? "{}" : text, configClass);
            // Jackson returns null when the text is the JSON literal null, so that case is refused
            // here.
            if (res == null)
                throw new IllegalArgumentException("Empty " + configClass.getSimpleName());
            return res;
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid " + configClass.getSimpleName() + ": " + e.getMessage(), e);
        }
    }
}
