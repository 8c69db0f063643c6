/*
 * Provides Jackson serializers that write PrimaryIdObject links, alone, in lists, or as values in
 * a string-keyed map, either as a URI string or as an embedded JSON object. Every single-object
 * and list serializer hands each element to serializeAsUriOrEmbedded with two flags:
 * childDirection picks which minimized copy is embedded, and neverEmbed forces the URI or an
 * ID-only object. The map serializer also accepts plain values, routing them through
 * writeSimpleType, which writes strings, numbers, booleans and JsonLdObjects. Both embedding paths
 * look up the provider's serializer for the value's class and assert it is not one of the link
 * serializers, to stop endless recursion.
 */
package be.zalbera.ilabt.util.jsonld;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectBuilder;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// helper class holding custom serializers that write linked objects either as URI or as embedded object
public class JsonLdObjectLinkSerializer {

    private static final Logger LOG = LoggerFactory.getLogger(JsonLdObjectLinkSerializer.class);

    /**
     * Throwing here means the outer class can never be instantiated, even by reflection; only its
     * static nested serializers and helpers are used.
     */
    private JsonLdObjectLinkSerializer() {
        throw new RuntimeException("no constructor");
    }

    /**
     * Writes each list element in child direction, so an embedded element uses the
     * children-embedding minimization unless it has a URI and does not ask to be embedded.
     */
    public static class ChildrenLinkListSerializer<T extends PrimaryIdObject>  extends JsonSerializer<List<T>> {
        @Override
        public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator,
                              SerializerProvider serializerProvider) throws IOException, JsonProcessingException{

            // A null list writes nothing at all, neither an array nor a null token.
            if (toSerialize == null) {
                return;
            }

            // The list size is passed to the generator as the expected element count of the array.
            jsonGenerator.writeStartArray(toSerialize.size());

            for ( T fedmonFullObj : toSerialize ){
                serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, true, false);
            }

            jsonGenerator.writeEndArray();
        }
    }

    /**
     * Single-object version of the child-direction serializer; writes a URI string or an embedded
     * object in place of the value.
     */
    public static class ChildLinkSerializer<T extends PrimaryIdObject> extends JsonSerializer<T> {
        @Override
        public void serialize(T toSerialize, JsonGenerator jsonGenerator,
                              SerializerProvider serializerProvider) throws IOException, JsonProcessingException {

            if (toSerialize == null) {
                return;
            }

            serializeAsUriOrEmbedded( toSerialize, jsonGenerator, serializerProvider, true, false);
        }
    }

    /**
     * Same as the children list serializer but with childDirection false, so embedded elements use
     * the parent-embedding minimization.
     */
    public static class ParentsLinkListSerializer<T extends PrimaryIdObject> extends JsonSerializer<List<T>> {
        @Override
        public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator,
                              SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (toSerialize == null) {
                return;
            }

            jsonGenerator.writeStartArray(toSerialize.size());

            for ( T fedmonFullObj : toSerialize ){
                serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, false, false);
            }

            jsonGenerator.writeEndArray();
        }
    }

    /**
     * Single-object parent-direction serializer; a null value writes nothing.
     */
    public static class ParentLinkSerializer<T extends PrimaryIdObject> extends JsonSerializer<T> {
        @Override
        public void serialize(T toSerialize, JsonGenerator jsonGenerator,
                              SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (toSerialize == null) {
                return;
            }

            serializeAsUriOrEmbedded( toSerialize, jsonGenerator, serializerProvider, false, false);
        }
    }

    /**
     * With neverEmbed true the output is the URI when known, otherwise an ID-only minimized
     * object, never a full embed.
     */
    public static class NeverEmbedChildLinkSerializer<T extends PrimaryIdObject> extends JsonSerializer<T> {
        @Override
        public void serialize(T toSerialize, JsonGenerator jsonGenerator,
                              SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (toSerialize == null) {
                return;
            }

            serializeAsUriOrEmbedded( toSerialize, jsonGenerator, serializerProvider, true, true);
        }
    }

    /**
     * Parent-direction counterpart of the never-embed child serializer; since neverEmbed is set
     * the direction flag does not change the output.
     */
    public static class NeverEmbedParentLinkSerializer<T extends PrimaryIdObject> extends JsonSerializer<T> {
        @Override
        public void serialize(T toSerialize, JsonGenerator jsonGenerator,
                              SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (toSerialize == null) {
                return;
            }

            serializeAsUriOrEmbedded( toSerialize, jsonGenerator, serializerProvider, false, true);
        }
    }

    /**
     * List form of the never-embed child serializer: each element becomes its URI string or an
     * ID-only object.
     */
    public static class NeverEmbedChildrenLinkListSerializer<T extends PrimaryIdObject>  extends JsonSerializer<List<T>> {
        @Override
        public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator,
                              SerializerProvider serializerProvider) throws IOException, JsonProcessingException{

            if (toSerialize == null) {
                return;
            }

            jsonGenerator.writeStartArray(toSerialize.size());

            for ( T fedmonFullObj : toSerialize ){
                serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, true, true);
            }

            jsonGenerator.writeEndArray();
        }
    }

    /**
     * List form of the never-embed parent serializer, producing the same element output as the
     * child list form.
     */
    public static class NeverEmbedParentsLinkListSerializer<T extends PrimaryIdObject> extends JsonSerializer<List<T>> {
        @Override
        public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator,
                              SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (toSerialize == null) {
                return;
            }

            jsonGenerator.writeStartArray(toSerialize.size());

            for ( T fedmonFullObj : toSerialize ){
                serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, false, true);
            }

            jsonGenerator.writeEndArray();
        }
    }

    /**
     * Writes the map as one JSON object, one field per entry with a non-null value, choosing the
     * value's form by its runtime type.
     */
    public static class NeverEmbedChildLinkMapSerializer<T extends PrimaryIdObject> extends JsonSerializer<Map<String, Object>> {
        @Override
        public void serialize(Map<String, Object> toSerialize, JsonGenerator jsonGenerator,
                              SerializerProvider serializerProvider) throws IOException, JsonProcessingException{

            if (toSerialize == null) {
                return;
            }

            jsonGenerator.writeStartObject();

            for ( Map.Entry<String, Object> entry : toSerialize.entrySet() ){
                // Entries with a null value are left out entirely, key included, because no field
                // name has been written yet.
                if (entry.getValue() == null) {
                    continue;
                }

                if (entry.getValue() instanceof PrimaryIdObject) {
                    PrimaryIdObject fedmonFullObj = (PrimaryIdObject) entry.getValue();

                    // Without a URI the field name is written first and the helper emits an
                    // ID-only object; with a URI the field is written directly as its ASCII
                    // string.
                    if ( fedmonFullObj.getUri() == null ) {
                        jsonGenerator.writeFieldName(entry.getKey());
                        serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, false, true);
                    } else {
                        jsonGenerator.writeStringField(entry.getKey(), fedmonFullObj.getUri().toASCIIString());
                    }
                } else {
                    jsonGenerator.writeFieldName(entry.getKey());
                    // The field name is already written, so every path below must write exactly
                    // one value to keep the JSON object valid.
                    boolean handled = writeSimpleType(entry.getValue(), jsonGenerator, serializerProvider);

                    // Lists are tried only after writeSimpleType returns false, which it does for
                    // any List since List matches none of its types.
                    if ( (!handled) && (entry.getValue() instanceof List) ) {
                        List l = (List) entry.getValue();

                        jsonGenerator.writeStartArray(l.size());

                        for (Object o: l) {
                            boolean handledListItem = writeSimpleType(o, jsonGenerator, serializerProvider);

                            // An item that writeSimpleType cannot handle, including null, writes
                            // nothing, so the array gets fewer items than the list; with
                            // assertions enabled the next line throws instead.
                            if (!handledListItem) {
                                LOG.error("Failed to handle Map.List item in list " + entry.getKey() + " with item of type " + (o == null ? "null" : o.getClass().getName()) + "  -> will ignore it!");
                            }
                            assert(handledListItem);
                        }

                        jsonGenerator.writeEndArray();
                        handled=true;
                    }

                    // Writing null gives the already written field name a value; with assertions
                    // enabled the assert that follows throws first.
                    if (!handled) {
                        LOG.error("Failed to handle Map item " + entry.getKey() + " of type " + entry.getValue().getClass().getName() +"  -> will ignore it!");
                        jsonGenerator.writeNull();
                    }
                    assert(handled);
                }
            }

            jsonGenerator.writeEndObject();
        }
    }

    /**
     * Tests the value against each supported type in turn and returns whether it wrote anything;
     * null and any other type, such as Short or a Map, return false without writing.
     */
    protected static boolean writeSimpleType(Object value, JsonGenerator jsonGenerator,
                              SerializerProvider serializerProvider) throws IOException {

        boolean handled = false;

        // A JsonLdObject is written with the provider's serializer for its runtime class rather
        // than as a link.
        if (value instanceof JsonLdObject) {
            JsonLdObject fedmonBasicObj = (JsonLdObject) value;
            JsonSerializer defaultSerializer = serializerProvider.findValueSerializer(fedmonBasicObj.getClass());
            assert(defaultSerializer != null): "defaultSerializer is null for " + fedmonBasicObj.getClass().getName();
            // avoid stackoverflow
            assert(!defaultSerializer.getClass().equals(ChildLinkSerializer.class));
            assert(!defaultSerializer.getClass().equals(ChildrenLinkListSerializer.class));
            assert(!defaultSerializer.getClass().equals(ParentLinkSerializer.class));
            assert(!defaultSerializer.getClass().equals(ParentsLinkListSerializer.class));
            defaultSerializer.serialize(fedmonBasicObj, jsonGenerator, serializerProvider);
            handled = true;
        }

        if (value instanceof String) {
            jsonGenerator.writeString((String) value);
            handled = true;
        }

        // The checks are independent ifs, but the types are disjoint, so at most one branch writes
        // a value.
        if (value instanceof Long) {
            jsonGenerator.writeNumber((Long) value);
            handled = true;
        }
        if (value instanceof Integer) {
            jsonGenerator.writeNumber((Integer) value);
            handled = true;
        }
        if (value instanceof Double) {
            jsonGenerator.writeNumber((Double) value);
            handled = true;
        }
        if (value instanceof Float) {
            jsonGenerator.writeNumber((Float) value);
            handled = true;
        }
        if (value instanceof BigDecimal) {
            jsonGenerator.writeNumber((BigDecimal) value);
            handled = true;
        }

        if (value instanceof Boolean) {
            jsonGenerator.writeBoolean((Boolean)value);
            handled = true;
        }

        return handled;
    }

    /**
     * Returns after writing exactly one JSON value. Example: URI set, embedding requested and
     * neverEmbed false skips the early return and embeds a full minimized copy; URI null with
     * neverEmbed true writes an ID-only object and logs a warning.
     */
    protected static void serializeAsUriOrEmbedded(PrimaryIdObject toSerialize, JsonGenerator jsonGenerator,
                                                   SerializerProvider serializerProvider, boolean childDirection, boolean neverEmbed) throws IOException {

        assert(toSerialize != null);

        // if uri is available, use that, unless it is known that it should not be the case
        if (toSerialize.getUri() != null && (neverEmbed || !toSerialize.getSerializeAsEmbeddedObject()) ) {
            // Reached when a URI exists and either neverEmbed is set or the object does not ask to
            // be embedded.
            jsonGenerator.writeString(toSerialize.getUri().toASCIIString());
            return;
        }

        JsonLdObject toSerializeFinal;

        // A builder over a copy of the object is used to build the minimized form that gets
        // written.
        JsonLdObjectBuilder builder = JsonLdObjectsMetaData.createBuilderCopy(toSerialize);

        // If this is true the URI must be null, since otherwise the method returned above; an
        // ID-only object is the only form left.
        if (neverEmbed || !toSerialize.getSerializeAsEmbeddedObject()) {
            LOG.warn("Requested not to serialize as embedded object, but no other choice since URI not known for object of type " + toSerialize.getClass().getName());

            toSerializeFinal = builder.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
        } else {

            // childDirection picks FULL_EMBED_CHILDREN_LINK_PARENT, otherwise
            // FULL_LINK_CHILDREN_EMBED_PARENT is used.
            if (childDirection) {
                toSerializeFinal = builder.createMinimized(
                        JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT);
            } else {
                toSerializeFinal = builder.createMinimized(
                        JsonLdObjectsMetaData.Minimization.FULL_LINK_CHILDREN_EMBED_PARENT);
            }
        }

        assert(toSerializeFinal != null);
        // The minimized copy must keep the exact concrete class, so the serializer looked up for
        // it matches the original type.
        assert(toSerializeFinal.getClass().equals((toSerialize.getClass())));

        {
            // Serializes the minimized copy with the provider's serializer for its class; the
            // asserts below check it is not one of the four link serializers named, which would
            // call back here.
            JsonSerializer defaultSerializer = serializerProvider.findValueSerializer(toSerializeFinal.getClass());
            assert (defaultSerializer != null) : "defaultSerializer is null for " + toSerializeFinal.getClass().getName();
            // avoid stackoverflow
            assert (!defaultSerializer.getClass().equals(ChildLinkSerializer.class));
            assert (!defaultSerializer.getClass().equals(ChildrenLinkListSerializer.class));
            assert (!defaultSerializer.getClass().equals(ParentLinkSerializer.class));
            assert (!defaultSerializer.getClass().equals(ParentsLinkListSerializer.class));
            defaultSerializer.serialize(toSerializeFinal, jsonGenerator, serializerProvider);
        }
    }

}
