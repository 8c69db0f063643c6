/*
 * Turns JSON-LD link values back into typed objects. A JSON string is read as a URI, and the text
 * after the last "/<pathClass>/" becomes the ID of a minimal, ID-only object made from a fresh
 * builder. A JSON object must carry an "@type" equal to typeClass and is handed whole to the
 * default deserializer for objectClass, which it gets from jsonLdObjects. LinkDeserializer reads
 * one value and LinkListDeserializer reads an array, and both route each value through
 * deserializeSingle. Concrete subclasses supply the ID, object and builder classes, the URI path
 * segment and the type name through the constructor.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deserializes JSON-LD links
 *
 * @param <I> type of the ID
 * @param <T> type of objects that are linked
 */
public abstract class  JsonLdObjectLinkDeserializer<I, T extends JsonLdObjects.LdObjectWithId<I>, B extends JsonLdObjects.LdObjectWithIdBuilder<I, T>, X> extends JsonDeserializer<X> {
  private static final Logger LOG = LoggerFactory.getLogger(JsonLdObjectLinkDeserializer.class);

  private final Class<I> idClass;
  private final Class<T> objectClass;
  private final Class<B> builderClass;
  /**
   * Path segment that must come just before the ID in a link URI, and it is inserted into the
   * regular expression built in uriToId.
   */
  private final String pathClass;
  private final String typeClass;
  /**
   * Source of the default deserializer used when the link is a full embedded object.
   */
  private final JsonLdObjects jsonLdObjects;

  /**
   * Variant whose result type X is the linked type T itself, for single-valued link properties.
   */
  public static abstract class LinkDeserializer<I, T extends JsonLdObjects.LdObjectWithId<I>, B extends JsonLdObjects.LdObjectWithIdBuilder<I, T>> extends JsonLdObjectLinkDeserializer<I, T, B, T> {
    public LinkDeserializer(final JsonLdObjects jsonLdObjects, final Class<I> idClass, final Class<T> objectClass, final Class<B> builderClass, final String pathClass, final String typeClass) {
      super(jsonLdObjects, idClass, objectClass, builderClass, pathClass, typeClass);
    }
    @Override
    public T deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
      assert jsonParser != null;
      ObjectCodec objectCodec = jsonParser.getCodec();
      assert objectCodec != null;

      // readTree consumes the whole current value from the parser, and a null tree yields a null
      // link instead of an exception.
      final JsonNode node = objectCodec.readTree(jsonParser);
      if (node == null)
        return null;

      return deserializeSingle(node, jsonParser, deserializationContext);
    }
  }

  /**
   * Variant for properties holding a JSON array of links, producing a List of T.
   */
  public static abstract class LinkListDeserializer<I, T extends JsonLdObjects.LdObjectWithId<I>, B extends JsonLdObjects.LdObjectWithIdBuilder<I, T>> extends JsonLdObjectLinkDeserializer<I, T, B, List<T>> {
    public LinkListDeserializer(final JsonLdObjects jsonLdObjects, final Class<I> idClass, final Class<T> objectClass, final Class<B> builderClass, final String pathClass, final String typeClass) {
      super(jsonLdObjects, idClass, objectClass, builderClass, pathClass, typeClass);
    }
    @Override
    public List<T> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
      final JsonNode node = (JsonNode)jsonParser.getCodec().readTree(jsonParser);
      if (node == null)
        return null;

      return deserializeList(node, jsonParser, deserializationContext);
    }
  }

  public JsonLdObjectLinkDeserializer(final JsonLdObjects jsonLdObjects, final Class<I> idClass, final Class<T> objectClass, final Class<B> builderClass, final String pathClass, final String typeClass) {
    this.idClass = idClass;
    this.objectClass = objectClass;
    this.builderClass = builderClass;
    this.pathClass = pathClass;
    this.typeClass = typeClass;
    this.jsonLdObjects = jsonLdObjects;
  }

  /**
   * Reflection needs builderClass to have an accessible no-argument constructor. Any failure is
   * wrapped in an IOException naming typeClass, so it surfaces as a parse error.
   */
  private B getNewBuilder() throws IOException {
    final B builder;
    try {
      builder = builderClass.newInstance();
    } catch (Exception e) {
      throw new IOException("Exception building new " + typeClass + " during parsing", e);
    }
    return builder;
  }

  private I extractId(String text) {
    return extractId(text, idClass);
  }

  /**
   * Only Integer, Long and String IDs are supported, and other ID classes throw a
   * RuntimeException. For Integer or Long, non-numeric text such as "abc" makes parseInt or
   * parseLong throw NumberFormatException.
   */
  private static <I> I extractId(final String text, final Class idClass) {
    if (idClass.equals(Integer.class)) {
      return (I)((Integer)(Integer.parseInt(text)));
    } else if (idClass.equals(Long.class)) {
      return (I)((Long)(Long.parseLong(text)));
    } else if (idClass.equals(String.class)) {
      return (I)(text);
    } else {
      throw new RuntimeException("Unsupported ID type: " + idClass.getName());
    }

  }

  private I extractId(final JsonNode node) {
    if (idClass.equals(Integer.class)) {
      return (I)((Integer)(node.asInt()));
    } else if (idClass.equals(Long.class)) {
      return (I)((Long)(node.asLong()));
    } else if (idClass.equals(String.class)) {
      return (I)(node.asText());
    } else {
      throw new RuntimeException("Unsupported ID type: " + idClass.getName());
    }

  }

  /**
   * Any non-array node is rejected, and an empty array gives an empty list. Each element may
   * independently be a URI string or an embedded object, in array order.
   */
  public List<T> deserializeList(final JsonNode node, final JsonParser parentJsonParser, final DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
    assert node != null;
    if (!node.isArray())
      throw new IOException("Unexpected child. type=" + node.getNodeType());

    List<T> res = new ArrayList<T>();
    for (int i=0;i<node.size();i++) {
      JsonNode arrayElement = node.get(i);
      assert arrayElement != null;
      T resourceClass = deserializeSingle(arrayElement, parentJsonParser, deserializationContext);
      assert resourceClass != null;
      res.add(resourceClass);
    }
    return res;
  }

  public static <I> I uriToId(final String uriStr, final Class<I> idClass, final String pathClass) throws URISyntaxException {
    final Pattern uriPattern = Pattern.compile(".*/" + pathClass + "/([A-Za-z0-9_.-]*)");
    // Building the URI checks its syntax first, so a malformed string throws URISyntaxException
    // before the pattern is tried.
    final URI uri = new URI(uriStr);
    final Matcher matcher = uriPattern.matcher(uriStr);
    if (matcher.matches()) {
      return extractId(matcher.group(1), idClass);
    } else {
      throw new URISyntaxException(uriStr, "Unrecognized URI format \"" + uriStr + "\"  (pathClass=" + pathClass + "  uriPattern=" + uriPattern.pattern() + ")");
    }
  }

  public T deserializeSingle(final JsonNode node, final JsonParser parentJsonParser, final DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
    assert node != null;
    if (node.isTextual()) {
      String uriStr = node.asText();
      try {
        I id = uriToId(uriStr, idClass, pathClass);

        T res = getNewBuilder()
            .setId(id)
            .setUri(new URI(uriStr))
            .createMinimized(JsonLdObjects.Minimization.MINIMAL_ID_ONLY);
        assert !res.getSerializeAsEmbeddedObject();
        return res;
      } catch (URISyntaxException e) {
        throw new IOException("Unrecognized URI format \"" + uriStr + "\"", e);
      }
    } else if (node.isObject()) {
      JsonNode typeField = node.get("@type");
      // "@type" must be present, textual and equal to typeClass. A missing or non-text type falls
      // to the final else branch.
      if (typeField != null && typeField.isTextual()) {
        if (!typeField.asText().equals(typeClass)) {
          throw new IOException("Unexpected child object type \"" + typeField.asText() + "\" (expected \"" + typeClass + "\")");
        }
        JsonDeserializer<T> defaultDeserializer = jsonLdObjects.getDefaultDeserializer(objectClass);
        assert defaultDeserializer != null;

        // A fresh parser over the subtree must be advanced to its first token, START_OBJECT,
        // because deserializers expect a current token.
        JsonParser nodeJsonParser = node.traverse();
        assert nodeJsonParser != null;
        nodeJsonParser.nextToken();
        // A tree parser may have no codec, so the parent's codec is borrowed to let the default
        // deserializer read nested trees.
        if (nodeJsonParser.getCodec() == null) {
          nodeJsonParser.setCodec(parentJsonParser.getCodec());
        }
        T res = defaultDeserializer.deserialize(nodeJsonParser, deserializationContext);
        // Embedded input is expected to come back flagged for embedded serialization, so writing
        // it again keeps it embedded.
        assert res.getSerializeAsEmbeddedObject();
        return res;
      } else {
        throw new IOException("Unrecognized child object with typeField=" + typeField + " in " + node);
      }
    } else {
      throw new IOException("Unexpected child. type=" + node.getNodeType() + " toString=" + node.toString());
    }
  }

}
