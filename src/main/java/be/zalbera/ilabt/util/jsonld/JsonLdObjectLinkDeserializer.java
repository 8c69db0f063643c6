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
 * a deserializer that deserializes links (URIs or embedded objects) by checking the URI path for the requested object type to fetch the proper ID.
 * Extending classes should not return this class, but one of the inner classes: {@link LinkDeserializer} or {@link LinkListDeserializer}.
 *
 * The generic class is extended with the requested class.
 *
 * @param <I>  the ID type
 * @param <T>  the class of the objects having this ID class (to keep it generic)
 * @param <B>  the builder of the class to keep it generic
 * @param <X>  the type of the result of {@link JsonDeserializer#deserialize(JsonParser, DeserializationContext)}
 */
public abstract class JsonLdObjectLinkDeserializer<I, T extends PrimaryIdObject<I>, B extends PrimaryIdObjectBuilder<I, T, B>, X> extends JsonDeserializer<X> {
	private static final Logger LOG = LoggerFactory.getLogger(JsonLdObjectLinkDeserializer.class);

	private final Class<I> idClass;
	private final Class<T> objectClass;
	private final Class<B> builderClass;
	private final String pathClass;
	private final String typeClass;
	private final JsonLdObjectsMetaData jsonLdObjectsMetaData;

	/**
	 * Use this if the field can contain a single link to the object
	 *
	 * @param <I>  the ID type
	 * @param <T>  the class of the objects having this ID class (to keep it generic)
	 * @param <B>  the builder of the class to keep it generic
	 */
	public abstract static class LinkDeserializer<I, T extends PrimaryIdObject<I>, B extends PrimaryIdObjectBuilder<I, T, B>> extends JsonLdObjectLinkDeserializer<I, T, B, T> {
		public LinkDeserializer(JsonLdObjectsMetaData jsonLdObjectsMetaData, Class<I> idClass, Class<T> objectClass, Class<B> builderClass, String pathClass, String typeClass) {
			super(jsonLdObjectsMetaData, idClass, objectClass, builderClass, pathClass, typeClass);
		}

		@Override
		public T deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
			assert jsonParser != null;
			ObjectCodec objectCodec = jsonParser.getCodec();
			assert objectCodec != null;
			final JsonNode node = objectCodec.readTree(jsonParser);
			// A missing tree gives a null field value instead of an error.
			if (node == null)
				return null;
			return deserializeSingle(node, jsonParser, deserializationContext);
		}
	}

	/**
	 * Use this if the field can contain a link to multiple objects
	 *
	 * @param <I>  the ID type
	 * @param <T>  the class of the objects having this ID class (to keep it generic)
	 * @param <B>  the builder of the class to keep it generic
	 */
	public abstract static class LinkListDeserializer<I, T extends PrimaryIdObject<I>, B extends PrimaryIdObjectBuilder<I, T, B>> extends JsonLdObjectLinkDeserializer<I, T, B, List<T>> {
		public LinkListDeserializer(JsonLdObjectsMetaData jsonLdObjectsMetaData, Class<I> idClass, Class<T> objectClass, Class<B> builderClass, String pathClass, String typeClass) {
			super(jsonLdObjectsMetaData, idClass, objectClass, builderClass, pathClass, typeClass);
		}

		@Override
		public List<T> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
			final JsonNode node = jsonParser.getCodec().readTree(jsonParser);
			if (node == null)
				return null;
			return deserializeList(node, jsonParser, deserializationContext);
		}
	}

	public abstract static class AnyObjectDeserializer extends JsonDeserializer<Object> {
		private JsonLdObjectsMetaData jsonLdObjectsMetaData;

		public AnyObjectDeserializer(JsonLdObjectsMetaData jsonLdObjectsMetaData) {
			this.jsonLdObjectsMetaData = jsonLdObjectsMetaData;
		}

		@Override
		public Object deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
			assert jsonParser != null;
			ObjectCodec objectCodec = jsonParser.getCodec();
			assert objectCodec != null;
			final JsonNode node = objectCodec.readTree(jsonParser);
			if (node == null)
				return null;

			// The mapper copies the caller's config, so the typed conversion follows the same
			// settings as the outer parse.
			final ObjectMapper mapperMatchingToplevel = Jackson.newObjectMapper();
			mapperMatchingToplevel.setConfig(deserializationContext.getConfig());

			// A textual @type selects the target class through the metadata. Anything else falls
			// back to Jackson's plain Object mapping, which gives maps, lists and scalar values.
			if (node.isObject()
					&& node.hasNonNull("@type")
					&& node.get("@type").isTextual()
			) {
				final String atType = node.get("@type").asText();
				final Class clazz = jsonLdObjectsMetaData.getObjectClassFromAtType(atType);
				return mapperMatchingToplevel.convertValue(node, clazz);
			} else {
				return mapperMatchingToplevel.convertValue(node, Object.class);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	/// Actual deserializer
	///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * <p><b>Don't return this class, but use one of the inner classes!</b></p>
	 * <p>In the extending class (with primary objects), call super with an idClass parameter that is passed by-value.
	 * This means you'll have a constructor that takes an Class idClass parameter which you pass to the super constructor.
	 * To use the deserializer, you'll want to instantiate it from the object calling it, instead of using the default constructor.</p>
	 * <pre>{@code
	 * // extended class for deserializing links to objects with String IDs
	 * public static class StringLinkDeserializer<T extends PrimaryIdObject<String>, B extends PrimaryIdObjectBuilder<String, T, B>> extends LinkDeserializer<String, T, B> {
	 *    public StringLinkDeserializer(JsonLdObjectsMetaData jsonLdObjectsMetaData, Class<T> objectClass, Class<B> builderClass, String pathClass, String typeClass) {
	 *        super(jsonLdObjectsMetaData, String.class, objectClass, builderClass, pathClass, typeClass);
	 *    }
	 * }
	 *
	 * MyObj extends FedmonObject<String> {
	 *    // the necessary annotations go on the getter
	 *    @JsonPropertyDescription("the ID")
	 *    private String id;
	 *
	 *    @JsonPropertyDescription("the Parent")
	 *    @JsonSerialize(using = ParentsLinkListSerializer.class)
	 *    @JsonDeserialize(contentUsing = StringLinkDeserializer.class)
	 *    @JsonProperty
	 *    private final List<Parent> parents;
	 *
	 *    private MyObj(...) {....}
	 * }
	 * }</pre>
	 *
	 * @param jsonLdObjectsMetaData  the object metadata
	 * @param idClass                type of the to-be-deserialized class's ID (Integer, Long or String)
	 * @param objectClass            the class that this is a deserializer for
	 * @param builderClass           the builder to build the class that this is a deserializer for
	 * @param pathClass              the URI path segment of the class that we need to deserialize into, e.g. event
	 * @param typeClass              The "@type" of the objects that we are accepting
	 */
	public JsonLdObjectLinkDeserializer(JsonLdObjectsMetaData jsonLdObjectsMetaData, Class<I> idClass, Class<T> objectClass, Class<B> builderClass, String pathClass, String typeClass) {
		// idClass is not checked here. Only Integer, Long and String are accepted, and any other
		// type fails at parse time with a RuntimeException.
		this.idClass = idClass;
		this.objectClass = objectClass;
		this.builderClass = builderClass;
		this.pathClass = pathClass;
		this.typeClass = typeClass;
		this.jsonLdObjectsMetaData = jsonLdObjectsMetaData;
	}

	/**
	 * Build a new builder object in a safe way.
	 * @return a new builder instance
	 * @throws IOException on failure
	 */
	private B getNewBuilder() throws  IOException {
		try {
			// The builder class needs an accessible no-argument constructor. Any failure is
			// rethrown as an IOException that names typeClass.
			return builderClass.newInstance();
		} catch (Exception e) {
			throw new IOException("Exception building new " + typeClass + " during parsing", e);
		}
	}

	@SuppressWarnings("overloads")
	@Nonnull
	private I extractId(String text) {
		return extractId(text, idClass);
	}

	@SuppressWarnings("unchecked") // unchecked for supporting different types
	@Nonnull
	private static <I> I extractId(@Nonnull String text, @Nonnull Class idClass) {
		//noinspection unchecked
		if (idClass.equals(Integer.class)) {
			return (I) (Integer) Integer.parseInt(text);
		} else if (idClass.equals(Long.class)) {
			return (I) (Long) Long.parseLong(text);
		} else if (idClass.equals(String.class)) {
			return (I) text;
		} else {
			throw new RuntimeException("Unsupported ID type: " + idClass.getName());
		}
	}

	private I extractId(JsonNode node) {
		//noinspection unchecked
		if (idClass.equals(Integer.class)) {
			return (I) (Integer) node.asInt();
		} else if (idClass.equals(Long.class)) {
			return (I) (Long) node.asLong();
		} else if (idClass.equals(String.class)) {
			return (I) node.asText();
		} else {
			throw new RuntimeException("Unsupported ID type: " + idClass.getName());
		}
	}

	/**
	 * Deserialize a number of references to an object with an URI
	 * @param node array node
	 * @param parentJsonParser  used by recursive call to deserialize children
	 * @param deserializationContext  used by recursive call to deserialize children
	 * @return list of deserialized objects
	 * @throws IOException if the node is not an array or an element cannot be deserialized
	 */
	public List<T> deserializeList(JsonNode node, JsonParser parentJsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
		assert node != null;
		// A list field must hold a JSON array, even for a single link. A bare string or object is
		// refused.
		if (!node.isArray()) {
			throw new IOException("Unexpected child. type=" + node.getNodeType());
		}
		final List<T> res = new ArrayList<>();

		for (int i = 0; i < node.size(); i++) {
			final JsonNode arrayElement = node.get(i);

			assert arrayElement != null;
			// Elements keep their array order, and the first element that fails aborts the whole
			// list.
			final T resourceClass = deserializeSingle(arrayElement, parentJsonParser, deserializationContext);
			assert resourceClass != null;

			res.add(resourceClass);
		}
		return res;
	}

	@SuppressWarnings("ConstantConditions")
	@Nonnull
	public static <I> I uriToId(@Nonnull String uriStr, @Nonnull Class<I> idClass, @Nonnull String pathClass) throws URISyntaxException {
		// extract id from URI
		//  -> we assume the URI ends with the path "/<pathClass>/<id>"
		final Pattern uriPattern = Pattern.compile(".*/" + pathClass + "/([A-Za-z0-9_.-]*)");
		// matches() must cover the whole string, and the greedy ".*" makes the last
		// "/<pathClass>/" occurrence the one used. For example, "x/event/42" with pathClass
		// "event" gives group "42". A trailing slash or a query part makes the match fail.
		final Matcher matcher = uriPattern.matcher(uriStr);
		if (matcher.matches()) {
			final String idString = matcher.group(1);
			// The id group may match zero characters, as in "x/event/", so an empty id is rejected
			// here rather than passed to the number parsers.
			if (idString.trim().isEmpty()) {
				throw new URISyntaxException(uriStr,"No ID in uri \"" + uriStr + "\"");
			}
			// Conversion errors are not turned into URISyntaxException. A non-numeric id such as
			// "abc", or an overflowing one such as "99999999999" for Integer, ends as a
			// NumberFormatException that passes by the catch in deserializeSingle.
			return extractId(idString, idClass);
		} else {
			throw new URISyntaxException(uriStr,"Unrecognized URI format \"" + uriStr + "\"  (pathClass=" + pathClass + "  uriPattern=" + uriPattern.pattern() + ")");
		}
	}

	/**
	 * Deserialize a reference to an object with an URI
	 * @param node node
	 * @param parentJsonParser  used by recursive call to deserialize children
	 * @param deserializationContext  used by recursive call to deserialize children
	 * @return deserialized object
	 * @throws IOException if the node is not a recognized URI or embedded object of the expected type
	 */
	public T deserializeSingle(JsonNode node, JsonParser parentJsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
		assert node != null;

		if (node.isTextual()) {
			final String uriStr = node.asText();
			try {
				final I id = uriToId(uriStr, idClass, pathClass);
				// A bare URI string only gives an id-only stub that carries both the id and the
				// original URI. Nothing else about the linked object is known.
				final T res = getNewBuilder()
						.setId(id)
						.setUri(new URI(uriStr))
						.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
				// Stubs must not be flagged as embedded, so that serializing them again writes the
				// URI string instead of an object.
				assert !res.getSerializeAsEmbeddedObject();
				return res;
			} catch (URISyntaxException e) {
				throw new IOException("Unrecognized URI format \"" + uriStr + "\"", e);
			}
		} else if (node.isObject()) {
			// this seems to be the object itself, so we can parse it as an object
			JsonNode typeField = node.get("@type");
			if (null==typeField || !typeField.isTextual()) {
				throw new IOException("Unrecognized child object with typeField=" + typeField + " in " + node);
			}

			// we don't parse this
			if (!typeField.asText().equals(typeClass)) {
				throw new IOException("Unexpected child object type \"" + typeField.asText() + "\" (expected \"" + typeClass + "\")");
			}

			// A fresh mapper is made on each call and given the current context's config, so the
			// embedded object is read with the same features as the top-level document.
			final ObjectMapper mapperMatchingToplevel = Jackson.newObjectMapper();
			mapperMatchingToplevel.setConfig(deserializationContext.getConfig());

			final T deserialized = mapperMatchingToplevel.convertValue(node, objectClass);
			// Objects read from an embedded form are expected to come out flagged as embedded, so
			// they are embedded again on output.
			assert deserialized.getSerializeAsEmbeddedObject();
			return deserialized;
		} else {
			// Numbers, booleans, null nodes and arrays given to a single-link field all end here.
			throw new IOException("Unexpected child. type=" + node.getNodeType() + " toString=" + node.toString());
		}
	}
}
