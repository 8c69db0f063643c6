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

public class JsonLdObjectLinkSerializer {
	private static final Logger LOG = LoggerFactory.getLogger(JsonLdObjectLinkSerializer.class);

	/**
	 * This class only holds nested serializers and static helpers. Creating an instance always
	 * fails, reflection included.
	 */
	private JsonLdObjectLinkSerializer() {
		throw new RuntimeException("no constructor");
	}

	/**
	 * Serializes a list of PrimaryIdObjects either as URI or as embedded object, depending on whether the object is embedded in this serialization or not.
	 * Embedded objects are serialized in the child direction.
	 * @param <T> field type
	 */
	public static class ChildrenLinkListSerializer<T extends PrimaryIdObject> extends JsonSerializer<List<T>> {
		@Override
		public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
			// A null list writes nothing at all, not even a JSON null.
			if (null==toSerialize)
				return;

			// The size passed here is only a hint to the generator. The array is still closed
			// explicitly after the loop.
			jsonGenerator.writeStartArray(toSerialize.size());
			for (T fedmonFullObj : toSerialize) {
				serializeAsUriOrEmbedded(fedmonFullObj,jsonGenerator,serializerProvider,true,false);
			}

			jsonGenerator.writeEndArray();
		}
	}


	/**
	 * Serializes a PrimaryIdObject either as URI or as embedded object, depending on whether the object is embedded in this serialization or not.
	 * Embedded objects are serialized in the child direction.
	 * @param <T> field type
	 */
	public static class ChildLinkSerializer<T extends PrimaryIdObject> extends JsonSerializer<T> {
		@Override
		public void serialize(T toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
			if (null==toSerialize)
				return;
			serializeAsUriOrEmbedded(toSerialize,jsonGenerator,serializerProvider,true,false);
		}
	}


	/**
	 * Serializes a list of PrimaryIdObjects either as URI or as embedded object, depending on whether the object is embedded in this serialization or not.
	 * Embedded objects are serialized in the parent direction.
	 * @param <T> field type
	 */
	public static class ParentsLinkListSerializer<T extends PrimaryIdObject> extends JsonSerializer<List<T>> {
		@Override
		public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
			if (null==toSerialize)
				return;

			jsonGenerator.writeStartArray(toSerialize.size());
			for (T fedmonFullObj : toSerialize) {
				serializeAsUriOrEmbedded(fedmonFullObj,jsonGenerator,serializerProvider,false,false);
			}
			jsonGenerator.writeEndArray();
		}
	}


	/**
	 * Serializes a PrimaryIdObject either as URI or as embedded object, depending on whether the object is embedded in this serialization or not.
	 * Embedded objects are serialized in the parent direction.
	 * @param <T> field type
	 */
	public static class ParentLinkSerializer<T extends PrimaryIdObject> extends JsonSerializer<T> {
		@Override
		public void serialize(T toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
			if (null==toSerialize)
				return;
			serializeAsUriOrEmbedded(toSerialize,jsonGenerator,serializerProvider,false,false);
		}
	}


	/**
	 * Serializes a PrimaryIdObject as URI, does not use embedding unless no URI is known.
	 * Use this serializer if the object refers to the object as a child.
	 * @param <T> field type
	 */
	public static class NeverEmbedChildLinkSerializer<T extends PrimaryIdObject> extends JsonSerializer<T> {
		/**
		 * The URI is used whenever it is known. Only a missing URI leads to an id-only object
		 * being written.
		 */
		@Override
		public void serialize(T toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
			if (null==toSerialize)
				return;
			serializeAsUriOrEmbedded(toSerialize,jsonGenerator,serializerProvider,true,true);
		}
	}

	/**
	 * Serializes a PrimaryIdObject as URI, does not use embedding unless no URI is known.
	 * Use this serializer if the object refers to the object as a parent.
	 * @param <T> field type
	 */
	public static class NeverEmbedParentLinkSerializer<T extends PrimaryIdObject> extends JsonSerializer<T> {
		@Override
		public void serialize(T toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
			if (null==toSerialize)
				return;
			serializeAsUriOrEmbedded(toSerialize,jsonGenerator,serializerProvider,false,true);
		}
	}

	/**
	 * Serializes a list of PrimaryIdObjects as URIs, does not use embedding unless no URI is known.
	 * Use this serializer if the object refers to these objects as children.
	 * @param <T> field type
	 */
	public static class NeverEmbedChildrenLinkListSerializer<T extends PrimaryIdObject> extends JsonSerializer<List<T>> {
		@Override
		public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
			if (null==toSerialize)
				return;

			jsonGenerator.writeStartArray(toSerialize.size());
			for (T fedmonFullObj : toSerialize) {
				serializeAsUriOrEmbedded(fedmonFullObj,jsonGenerator,serializerProvider,true,true);
			}
			jsonGenerator.writeEndArray();
		}
	}

	/**
	 * Serializes a list of PrimaryIdObjects as URIs, does not use embedding unless no URI is known.
	 * Use this serializer if the object refers to these objects as parents.
	 * @param <T> field type
	 */
	public static class NeverEmbedParentsLinkListSerializer<T extends PrimaryIdObject> extends JsonSerializer<List<T>> {
		@Override
		public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
			if (null==toSerialize)
				return;

			jsonGenerator.writeStartArray(toSerialize.size());
			for (T fedmonFullObj : toSerialize) {
				serializeAsUriOrEmbedded(fedmonFullObj,jsonGenerator,serializerProvider,false,true);
			}
			jsonGenerator.writeEndArray();
		}
	}

	///////////// Map link Serializer
	/**
	 * Serializes a map as a JSON object, one field per non-null entry.
	 * PrimaryIdObject values are written as their URI (never embedded), simple values, lists and nested maps are written directly.
	 */
	public static class NeverEmbedChildLinkMapSerializer extends JsonSerializer<Map<String,Object>> {
		@Override
		public void serialize(Map<String,Object> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
			if (null==toSerialize)
				return;

			jsonGenerator.writeStartObject();

			for (Map.Entry<String, Object> entry : toSerialize.entrySet()) {
				// A null value drops both the key and the value from the output.
				if (entry.getValue()==null)
					continue;

				assert entry.getKey()!=null;
				LOG.debug("key=" + entry.getKey());
				// The field name is written before the value is known. serializeAny always writes
				// some value, JSON null at worst, so the object stays well formed.
				jsonGenerator.writeFieldName(entry.getKey());

				final boolean handled = serializeAny(entry.getValue(), jsonGenerator, serializerProvider);
				// A false result means the value was written as JSON null. The field is kept, not
				// dropped.
				if (!handled) {
					LOG.warn("Could not serialize field \""+ (entry.getKey())+"\" of class "+(entry.getValue().getClass().getName()));
				}
			}

			jsonGenerator.writeEndObject();
		}

		@SuppressWarnings("unchecked")
		public boolean serializeAny(Object toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
			if (toSerialize instanceof PrimaryIdObject) {
				final PrimaryIdObject fedmonFullObj = (PrimaryIdObject) toSerialize;
				// A linked object without a URI goes through serializeAsUriOrEmbedded with
				// embedding forbidden, which writes an id-only form and logs a warning.
				if (null==fedmonFullObj.getUri()) {
					serializeAsUriOrEmbedded(fedmonFullObj,jsonGenerator,serializerProvider,false,true);
				} else {
					// Map values that are linked objects are never embedded, even when flagged as
					// embedded.
					jsonGenerator.writeString(fedmonFullObj.getUri().toASCIIString());
				}

				return true;
			} else {
				// serialize internal object
				boolean handled = writeSimpleType(toSerialize, jsonGenerator, serializerProvider);

				if (!handled && toSerialize instanceof List) {
					@SuppressWarnings("unchecked")
					final List<? extends Object> l = (List<? extends Object>) toSerialize;
					// is a list

					jsonGenerator.writeStartArray(l.size());

					for (Object o : l) {
						boolean handledListItem = !(o instanceof PrimaryIdObject) && writeSimpleType(o, jsonGenerator, serializerProvider);
						if (!handledListItem) {
							// Items that are not simple values are handed back to serializeAny,
							// which covers linked objects, nested lists and nested maps. Unhandled
							// nested items are written there as null.
							serializeAny(o, jsonGenerator, serializerProvider);
							handledListItem = true;
						}
						if (!handledListItem) {
							LOG.error("Failed to handle Map.List item in list with item of type " + (o.getClass().getName()) + "  -> will ignore it!");
						}
						assert handledListItem;
					}
					jsonGenerator.writeEndArray();

					handled = true;
				}

				if (!handled && toSerialize instanceof Map) {
					@SuppressWarnings("unchecked")
					final Map<String, Object> m = (Map<String, Object>) toSerialize;
					// is a map
					serialize(m, jsonGenerator, serializerProvider);
					handled = true;
				}

				if (!handled && toSerialize == null) {
					jsonGenerator.writeNull();
					handled = true;
				}

				if (!handled) {
					LOG.error("Failed to handle Map item of type " + (toSerialize.getClass().getName()) + "  -> will ignore it!");
					// Writing null keeps the output valid, since a field name or an array slot has
					// already been opened for this value.
					jsonGenerator.writeNull();
				}

				assert handled: "Failed to handle Map item of type " + (toSerialize.getClass().getName()) + "  -> will ignore it!";
				return handled;
			}
		}
	}
	/////////////////////////////////

	/**
	 * writes the value if it is a JsonLdObject (using its default serializer), a String, a Number or a Boolean.
	 * If it is not simple, then this returns false and writes nothing.
	 *
	 * @param value object (must not have embedded object)
	 * @param jsonGenerator gen
	 * @param serializerProvider provider
	 * @return true if simple and handled, false otherwise
	 */
	protected static boolean writeSimpleType(Object value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
		boolean handled = false;

		// JsonLdObject is tested before the scalar types and is written by its own registered
		// serializer. That serializer must not be a link serializer, or this would recurse.
		if (value instanceof JsonLdObject) {
			final JsonLdObject fedmonBasicObj = (JsonLdObject) value;
			final JsonSerializer defaultSerializer = serializerProvider.findValueSerializer(fedmonBasicObj.getClass());
			assert defaultSerializer != null : "defaultSerializer is null for " + fedmonBasicObj.getClass().getName();
			assert !defaultSerializer.getClass().equals(ChildLinkSerializer.class);
			assert !defaultSerializer.getClass().equals(ChildrenLinkListSerializer.class);
			assert !defaultSerializer.getClass().equals(ParentLinkSerializer.class);
			assert !defaultSerializer.getClass().equals(ParentsLinkListSerializer.class);
			defaultSerializer.serialize(fedmonBasicObj, jsonGenerator, serializerProvider);
			handled = true;
		}

		if (!handled && value instanceof String) {
			jsonGenerator.writeString((String) value);
			handled = true;
		}
		if (!handled && value instanceof Long) {
			jsonGenerator.writeNumber((Long) value);
			handled = true;
		}
		if (!handled && value instanceof Integer) {
			jsonGenerator.writeNumber((Integer) value);
			handled = true;
		}

		if (!handled && value instanceof Double) {
			jsonGenerator.writeNumber((Double) value);
			handled = true;
		}
		if (!handled && value instanceof Float) {
			jsonGenerator.writeNumber((Float) value);
			handled = true;
		}
		if (!handled && value instanceof BigDecimal) {
			jsonGenerator.writeNumber((BigDecimal) value);
			handled = true;
		}
		// The specific number types above must stay before this catch-all. Any other Number, such
		// as a BigInteger or a Short, is written from its toString() as an unquoted numeric token;
		// for example, BigInteger 12345678901234567890 is written as the number
		// 12345678901234567890.
		if (!handled && value instanceof Number) {
			jsonGenerator.writeNumber(value.toString());
			handled = true;
		}
		if (!handled && value instanceof Boolean) {
			jsonGenerator.writeBoolean((Boolean) value);
			handled = true;
		}

		return handled;
	}

	/**
	 * Serializes a PrimaryIdObject either as URI or as embedded object, depending on whether the object is embedded in this serialization or not.
	 * @param toSerialize to-be-serialized object
	 * @param jsonGenerator gen
	 * @param serializerProvider provider
	 * @param childDirection true if the object is a child
	 * @param neverEmbed true if embedding should never be used
	 *
	 * @throws IOException on failure
	 */
	@SuppressWarnings({"unchecked"})
	protected static void serializeAsUriOrEmbedded(PrimaryIdObject toSerialize,JsonGenerator jsonGenerator,SerializerProvider serializerProvider,boolean childDirection,boolean neverEmbed) throws IOException {
		assert toSerialize != null;
		// The object is embedded when it has no URI, since there is then no other choice, or when
		// it is flagged as embedded and embedding is allowed. Otherwise only its URI string is
		// written.
		if (null==toSerialize.getUri() || (!neverEmbed && toSerialize.getSerializeAsEmbeddedObject())) {
			// the object should be embedded here
			final JsonLdObject toSerializeFinal;
			final JsonLdObjectBuilder builder = JsonLdObjectsMetaData.createBuilderCopy(toSerialize);
			// This repeats the second half of the condition above to tell the two reasons apart.
			// Reaching the else branch means the URI is null, so only a minimal id-only form is
			// written.
			if (!neverEmbed && toSerialize.getSerializeAsEmbeddedObject()) {
				// In the child direction the embedded object keeps its children embedded and
				// refers to its parents as links. The parent direction is the reverse.
				if (childDirection) {
					toSerializeFinal = builder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT);
				} else {
					toSerializeFinal = builder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_LINK_CHILDREN_EMBED_PARENT);
				}
			} else {
				LOG.warn("Requested not to serialize as embedded object, but no other choice since URI not known for object of type " + toSerialize.getClass().getName());
				toSerializeFinal = builder.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
			}
			assert toSerializeFinal != null;
			// The minimized rebuild must keep the exact runtime class, because the serializer
			// below is looked up by that class.
			assert toSerializeFinal.getClass().equals(toSerialize.getClass());

			// The serializer registered for the class itself is used. It must not be one of the
			// link serializers, which would lead straight back into this method.
			final JsonSerializer defaultSerializer = serializerProvider.findValueSerializer(toSerializeFinal.getClass());
			assert defaultSerializer != null : "defaultSerializer is null for " + toSerializeFinal.getClass().getName();
			assert !defaultSerializer.getClass().equals(ChildLinkSerializer.class);
			assert !defaultSerializer.getClass().equals(ChildrenLinkListSerializer.class);
			assert !defaultSerializer.getClass().equals(ParentLinkSerializer.class);
			assert !defaultSerializer.getClass().equals(ParentsLinkListSerializer.class);
			defaultSerializer.serialize(toSerializeFinal, jsonGenerator, serializerProvider);
		} else {
			// just write the URI
			jsonGenerator.writeString(toSerialize.getUri().toASCIIString());
		}

	}
}
