/*
 * Turns JSON-LD link values into objects that carry an id. A text value is read as a URI whose
 * segment after pathClass holds the id, and a fresh builder makes a minimized id-only object from
 * it. An object value must have a textual @type equal to typeClass and is converted in full by the
 * shared mapper. LinkDeserializer reads one tree node and sends it to deserializeSingle,
 * LinkListDeserializer requires an array and sends each element through the same path, and
 * AnyObjectDeserializer picks its target class from @type through the metadata lookup. Ids are
 * parsed by idClass, which must be Integer, Long or String.
 */
package be.zalbera.ilabt.util.jsonld;

import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deserializer for JsonLdObject links from json/jsonld.
 *
 * A link is either an object URI or an embedded object with a matching @type.
 *
 */
public abstract class JsonLdObjectLinkDeserializer<I, T extends PrimaryIdObject<I>, B extends PrimaryIdObjectBuilder<I, T, B>, X>
        extends JsonDeserializer<X> {

    private final static Logger LOG = LoggerFactory.getLogger(JsonLdObjectLinkDeserializer.class);
    /**
     * Embedded objects are converted with this static mapper from Jackson.newObjectMapper, not
     * with the parser's own codec, so the mapper's configuration is the one that applies to them.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * Chooses how id text is parsed: Integer, Long and String are handled, and any other class
     * throws RuntimeException when an id is extracted.
     */
    private final Class<I> idClass;
    private final Class<T> objectClass;
    private final Class<B> builderClass;
    private final String pathClass; //URI path part before the ID part
    private final String typeClass; //expected @type, also used in exception messages
    private final JsonLdObjectsMetaData jsonLdObjectsMetaData;

    public static abstract class LinkDeserializer<I, T extends PrimaryIdObject<I>, B extends PrimaryIdObjectBuilder<I, T, B>>
            extends JsonLdObjectLinkDeserializer<I, T, B, T> {

        public LinkDeserializer(final JsonLdObjectsMetaData jsonLdObjectsMetaData,
                                final Class<I> idClass,
                                final Class<T> objectClass,
                                final Class<B> builderClass,
                                final String pathClass,
                                final String typeClass) {

            super(jsonLdObjectsMetaData, idClass, objectClass, builderClass, pathClass, typeClass);
        }

        /**
         * Reads the whole current value as a tree. A null tree gives null, and any other node is
         * resolved as a single link.
         */
        @Override
        public T deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
                throws IOException, JsonProcessingException {
            assert jsonParser != null;
            ObjectCodec objectCodec = jsonParser.getCodec();
            assert objectCodec != null;

            final JsonNode node = objectCodec.readTree(jsonParser);
            if (null == node)
                return null;
            return deserializeSingle(node, jsonParser, deserializationContext);
        }
    }

    public static abstract class LinkListDeserializer<I, T extends PrimaryIdObject<I>, B extends PrimaryIdObjectBuilder<I, T, B>>
            extends JsonLdObjectLinkDeserializer<I, T, B, List<T>> {

        public LinkListDeserializer(final JsonLdObjectsMetaData jsonLdObjectsMetaData,
                                    final Class<I> idClass,
                                    final Class<T> objectClass,
                                    final Class<B> builderClass,
                                    final String pathClass,
                                    final String typeClass) {

            super(jsonLdObjectsMetaData, idClass, objectClass, builderClass, pathClass, typeClass);
        }

        @Override
        public List<T> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
                throws IOException, JsonProcessingException {
            // Same tree read as the single form, but deserializeList rejects any node that is not
            // an array with an IOException.
            final JsonNode node = jsonParser.getCodec().readTree(jsonParser);
            if (null == node)
                return null;
            return deserializeList(node, jsonParser, deserializationContext);
        }

    }

    /**
     * Any object deserializer.
     *
     * Deserializes any object to POJO using its @type field
     */
    public static abstract class AnyObjectDeserializer extends JsonDeserializer<Object> {

        private JsonLdObjectsMetaData jsonLdObjectsMetaData;

        public AnyObjectDeserializer(JsonLdObjectsMetaData jsonLdObjectsMetaData) {
            this.jsonLdObjectsMetaData = jsonLdObjectsMetaData;
        }

        @Override
        public Object deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
                    throws IOException, JsonProcessingException {
            assert jsonParser != null;
            ObjectCodec objectCodec = jsonParser.getCodec();
            assert objectCodec != null;

            final JsonNode node = objectCodec.readTree(jsonParser);
            if (null == node)
                return null;

            // Only an object with a non-null textual @type gets a typed conversion, e.g.
            // {"@type":"X",...} becomes the class registered for "X". Strings, numbers, arrays and
            // untyped objects fall back to Object.class and come back as plain maps, lists or
            // scalars.
            if (node.isObject() && node.hasNonNull("@type") && node.get("@type").isTextual()) {
                final String atType = node.get("@type").asText();
                final Class clazz = jsonLdObjectsMetaData.getObjectClassFromAtType(atType);
                return MAPPER.convertValue(node, clazz);
            } else {
                return MAPPER.convertValue(node, Object.class);
            }
        }
    }

    public JsonLdObjectLinkDeserializer(final JsonLdObjectsMetaData jsonLdObjectsMetaData,
                                        final Class<I> idClass,
                                        final Class<T> objectClass,
                                        final Class<B> builderClass,
                                        final String pathClass,
                                        final String typeClass) {
        this.idClass = idClass;
        this.objectClass = objectClass;
        this.builderClass = builderClass;
        this.pathClass = pathClass;
        this.typeClass = typeClass;
        this.jsonLdObjectsMetaData = jsonLdObjectsMetaData;
    }

    /**
     * Calls the no-arg constructor by reflection, so each link gets its own builder and no builder
     * state is shared between links. Any failure is wrapped in an IOException that names
     * typeClass.
     */
    private B getNewBuilder() throws IOException {
        try {
            return builderClass.newInstance();
        } catch (Exception e) {
            throw new IOException("Exception building new " + typeClass + " during parsing", e);
        }
    }

    @Nonnull
    private I extractId(String id) {
        return extractId(id, idClass);
    }

    /**
     * Parses the id text by class, e.g. "42" with Integer gives 42. Text that is not numeric makes
     * parseInt or parseLong throw NumberFormatException, and String ids are returned unchanged.
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    private static <I> I extractId(@Nonnull String s,
                                   @Nonnull
                                   final Class idClass) {
        if (idClass.equals(Integer.class)) {
            return (I) Integer.valueOf(Integer.parseInt(s));
        } else if (idClass.equals(Long.class)) {
            return (I) Long.valueOf(Long.parseLong(s));
        } else if (idClass.equals(String.class)) {
            return (I) s;
        } else {
            throw new RuntimeException("Unsupported ID type: " + idClass.getName());
        }
    }

    /**
     * The JsonNode form uses asInt and asLong, which give 0 for text they cannot convert instead
     * of throwing as the string form does.
     */
    @SuppressWarnings("unchecked")
    private I extractId(JsonNode textNode) {
        if (idClass.equals(Integer.class)) {
            return (I) Integer.valueOf(textNode.asInt());
        } else if (idClass.equals(Long.class)) {
            return (I) Long.valueOf(textNode.asLong());
        } else if (idClass.equals(String.class)) {
            return (I) textNode.asText();
        } else {
            throw new RuntimeException("Unsupported ID type: " + idClass.getName());
        }
    }

    /**
     * Keeps array order, and an empty array gives an empty list. Each element may be a URI or an
     * embedded object, and the first element that fails stops the whole list with its exception.
     */
    public List<T> deserializeList(JsonNode node,
                                   JsonParser parentJsonParser,
                                   DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {
        assert node != null;

        if (! node.isArray()) {
            throw new IOException("Unexpected child. type=" + node.getNodeType());
        }

        final List<T> res = new ArrayList<>();
        for (int i = 0; i < node.size(); i++) {
            final JsonNode arrayElement = node.get(i);
            assert arrayElement != null;

            final T resourceClass = deserializeSingle(arrayElement, parentJsonParser, deserializationContext);
            assert resourceClass != null;

            res.add(resourceClass);
        }
        return res;
    }

    @Nonnull
    public static <I> I uriToId(
            @Nonnull
            String uriStr,
            @Nonnull
            final Class<I> idClass,
            @Nonnull
            final String pathClass) throws URISyntaxException {

        // Compiled on every call from pathClass as given, so pathClass becomes part of the regular
        // expression itself.
        final Pattern uriPattern = Pattern.compile(".*/" + pathClass + "/([A-Za-z0-9_.-]*)");

        final Matcher matcher = uriPattern.matcher(uriStr);
        if (matcher.matches()) {
            String idString = matcher.group(1);
            // Reached for an empty id segment such as ".../users/". The character class allows no
            // whitespace, so an empty group is the only case that gets here.
            if (idString.trim().isEmpty()) {
                throw new URISyntaxException(uriStr, "No ID in uri \"" + uriStr + "\"");
            }

            final I id = extractId(idString, idClass);
            return id;
        }
        throw new URISyntaxException(uriStr, "Unrecognized URI format \"" + uriStr + "\"  (pathClass=" + pathClass + "  uriPattern=" + uriPattern.pattern() + ")");
    }

    public T deserializeSingle(JsonNode node,
                               JsonParser parentJsonParser,
                               DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {
        assert node != null;

        // A text node is a link by URI. Only the id and URI are known, so a minimized object is
        // built instead of a full one.
        if (node.isTextual()) {
            final String uriStr = node.asText();

            try {
                final I id = uriToId(uriStr, idClass, pathClass);

                // The builder gets the parsed id and the original URI string. The assertion
                // expects the result to report that it is not serialized as an embedded object.
                final T res = (getNewBuilder())
                        .setId(id)
                        .setUri(new URI(uriStr))
                        .createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);

                assert !res
                        .getSerializeAsEmbeddedObject();

                return res;
            } catch (URISyntaxException e) {
                // URISyntaxException from uriToId or from the URI constructor is wrapped, so
                // callers of deserialize only ever see IOException.
                throw new IOException("Unrecognized URI format \"" + uriStr + "\"", e);
            }
        } else if (node.isObject()) {
            // An object link must state its type. A missing or non-text @type ends at the
            // "Unrecognized child object" error below, and a text @type must equal typeClass
            // exactly, case included.
            final JsonNode typeField = node.get("@type");
            if (null != typeField && typeField.isTextual()) {

                if (! typeField.asText().equals(typeClass)) {
                    throw new IOException("Unexpected child object type \"" + typeField.asText() + "\"" +
                            " (expected \"" + typeClass + "\")"
                    );
                }

                // Conversion goes through the shared mapper, so links nested inside objectClass
                // are resolved by whatever deserializers Jackson finds for its fields. The
                // assertion expects the embedded flag to be set.
                final T res = MAPPER.convertValue(node, objectClass); //recursive if object! (use Jackson)
                assert res.getSerializeAsEmbeddedObject();
                return res;
            }
            throw new IOException("Unrecognized child object with typeField=" + typeField + " in " + node);
        } else {
            // Numbers, booleans, arrays and JSON null nodes all end here, including a null element
            // inside a list.
            throw new IOException("Unexpected child. type=" + node.getNodeType() + " toString=" + node.toString());
        }
    }

}
