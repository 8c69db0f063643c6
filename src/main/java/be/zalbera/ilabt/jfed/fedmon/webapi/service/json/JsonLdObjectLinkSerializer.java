/*
 * Jackson serializers for references between JSON-LD objects, writing each referenced object
 * either as its URI string or as a full embedded object. Every variant ends in
 * serializeAsUriOrEmbedded and differs only in two flags. The child-or-parent direction picks
 * which minimization is used when embedding, and neverEmbed forbids embedding whenever a URI
 * exists. The list variants wrap the same per-element call in a JSON array, and the map variant
 * writes a JSON object mixing linked objects with plain scalar values. Each serializer returns
 * without writing anything when handed null.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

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
   * Throwing here stops the holder class from being instantiated, since only its nested classes
   * and static method are meant to be used.
   */
  private JsonLdObjectLinkSerializer() {
    throw new RuntimeException("no constructor");
  }



  /**
   * Child direction with embedding allowed, so an embedded object has its children embedded and
   * its parents linked.
   */
  public static class ChildLinkSerializer<T extends JsonLdObjects.LdObjectWithId> extends JsonSerializer<T> {
    @Override
    public void serialize(T toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
      if (toSerialize == null)
        return;

      serializeAsUriOrEmbedded(toSerialize, jsonGenerator, serializerProvider, true, false);
    }
  }
  public static class ChildrenLinkListSerializer<T extends JsonLdObjects.LdObjectWithId> extends JsonSerializer<List<T>> {

    @Override
    public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
      if (toSerialize == null)
        return;

      // The list size is passed as the array length hint, and the elements follow in list order.
      jsonGenerator.writeStartArray(toSerialize.size());
      for (T fedmonFullObj : toSerialize) {
        serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, true, false);
      }
      jsonGenerator.writeEndArray();
    }
  }

  /**
   * Parent direction, so an embedded object has its parents embedded and its children linked.
   */
  public static class ParentLinkSerializer<T extends JsonLdObjects.LdObjectWithId> extends JsonSerializer<T> {
    @Override
    public void serialize(T toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
      if (toSerialize == null)
        return;

      serializeAsUriOrEmbedded(toSerialize, jsonGenerator, serializerProvider, false, false);
    }
  }
  public static class ParentsLinkListSerializer<T extends JsonLdObjects.LdObjectWithId> extends JsonSerializer<List<T>> {

    @Override
    public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
      if (toSerialize == null)
        return;

      jsonGenerator.writeStartArray(toSerialize.size());
      for (T fedmonFullObj : toSerialize) {
        serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, false, false);
      }
      jsonGenerator.writeEndArray();
    }
  }



  /**
   * Writes the URI whenever one is known and falls back to an ID-only object otherwise, never a
   * full embedding.
   */
  public static class NeverEmbedChildLinkSerializer<T extends JsonLdObjects.LdObjectWithId> extends JsonSerializer<T> {
    @Override
    public void serialize(T toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
      if (toSerialize == null)
        return;

      serializeAsUriOrEmbedded(toSerialize, jsonGenerator, serializerProvider, true, true);
    }
  }
  public static class NeverEmbedParentLinkSerializer<T extends JsonLdObjects.LdObjectWithId> extends JsonSerializer<T> {
    @Override
    public void serialize(T toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
      if (toSerialize == null)
        return;

      serializeAsUriOrEmbedded(toSerialize, jsonGenerator, serializerProvider, false, true);
    }
  }
  public static class NeverEmbedChildrenLinkListSerializer<T extends JsonLdObjects.LdObjectWithId> extends JsonSerializer<List<T>> {

    @Override
    public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
      if (toSerialize == null)
        return;

      jsonGenerator.writeStartArray(toSerialize.size());
      for (T fedmonFullObj : toSerialize) {
        serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, true, true);
      }
      jsonGenerator.writeEndArray();
    }
  }
  public static class NeverEmbedParentsLinkListSerializer<T extends JsonLdObjects.LdObjectWithId> extends JsonSerializer<List<T>> {

    @Override
    public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
      if (toSerialize == null)
        return;

      jsonGenerator.writeStartArray(toSerialize.size());
      for (T fedmonFullObj : toSerialize) {
        serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, false, true);
      }
      jsonGenerator.writeEndArray();
    }
  }



  /**
   * Writes a JSON object from the map. Entries with null values are omitted, linked objects become
   * URI strings or ID-only objects, and a fixed set of scalar types is written natively.
   */
  public static class NeverEmbedChildLinkMapSerializer<T extends JsonLdObjects.LdObjectWithId> extends JsonSerializer<Map<String, Object>> {
    @Override
    public void serialize(Map<String, Object> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
      if (toSerialize == null)
        return;

      jsonGenerator.writeStartObject();

      for (Map.Entry<String, Object> entry: toSerialize.entrySet()) {
        if (entry.getValue() == null)
          continue;

        if (entry.getValue() instanceof JsonLdObjects.LdObjectWithId) {
          JsonLdObjects.LdObjectWithId fedmonFullObj = (JsonLdObjects.LdObjectWithId)(entry.getValue());
          if (fedmonFullObj.getUri() == null) {
            //URI of the object is not known
            // -> we cannot write the URI
            // -> we need to embed the object
            jsonGenerator.writeFieldName(entry.getKey());
            // The call uses neverEmbed true and the URI is null here, so it always produces a
            // MINIMAL_ID_ONLY object under this key.
            serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, false, true);
          } else {
            jsonGenerator.writeStringField(entry.getKey(), fedmonFullObj.getUri().toASCIIString());
          }
        } else {
          // The type checks are independent ifs, but the types are disjoint, so at most one field
          // is written per entry.
          boolean handled = false;
          if (entry.getValue() instanceof String) {
            jsonGenerator.writeStringField(entry.getKey(), (String) entry.getValue());
            handled = true;
          }
          if (entry.getValue() instanceof Long) {
            jsonGenerator.writeNumberField(entry.getKey(), (long) entry.getValue());
            handled = true;
          }
          if (entry.getValue() instanceof Integer) {
            jsonGenerator.writeNumberField(entry.getKey(), (int) entry.getValue());
            handled = true;
          }
          if (entry.getValue() instanceof Double) {
            jsonGenerator.writeNumberField(entry.getKey(), (double) entry.getValue());
            handled = true;
          }
          if (entry.getValue() instanceof Float) {
            jsonGenerator.writeNumberField(entry.getKey(), (float) entry.getValue());
            handled = true;
          }
          if (entry.getValue() instanceof BigDecimal) {
            jsonGenerator.writeNumberField(entry.getKey(), (BigDecimal) entry.getValue());
            handled = true;
          }
          if (entry.getValue() instanceof Boolean) {
            jsonGenerator.writeBooleanField(entry.getKey(), (Boolean) entry.getValue());
            handled = true;
          }
          // A value of any other type, such as a List, is logged and its key omitted. With
          // assertions enabled, the next line throws AssertionError instead.
          if (!handled) {
            LOG.error("Failed to handle Map item " + entry.getKey() + " of type " + entry.getValue().getClass().getName() +
                "  -> will ignore it!");
          }
          assert handled;
        }
      }

      jsonGenerator.writeEndObject();
    }

  }





  /**
   * A known URI is written as a string unless embedding is both allowed and requested by the
   * object's flag. Otherwise a minimized copy goes through the class's own serializer. For
   * example, a null URI, neverEmbed false, the embedded flag false and either direction give
   * MINIMAL_ID_ONLY. A null URI, neverEmbed false, the flag true and childDirection true give
   * FULL_EMBED_CHILDREN_LINK_PARENT.
   */
  protected static void serializeAsUriOrEmbedded(final JsonLdObjects.LdObjectWithId toSerialize, final JsonGenerator jsonGenerator, final SerializerProvider serializerProvider, final boolean childDirection, final boolean neverEmbed) throws IOException {
    assert toSerialize != null;

    if (toSerialize.getUri() == null || (!neverEmbed && toSerialize.getSerializeAsEmbeddedObject())) {
      final JsonLdObjects.LdObjectWithId toSerializeFinal;
      final JsonLdObjects.LdObjectWithIdBuilder builder = JsonLdObjects.createBuilderCopy(toSerialize);
      if (neverEmbed || !toSerialize.getSerializeAsEmbeddedObject()) {
        //We need to serialize without any embedding, but there is no URI's so that has no use!
        // -> serialize as ID only
        if (toSerialize.getUri() == null) {
          LOG.warn("Requested not to serialize as embedded object, but no other choice since URI not known for object of type " + toSerialize.getClass().getName());
        }
        // No usable URI and no permitted embedding leaves the ID-only form as the only output that
        // still identifies the object.
        toSerializeFinal = builder.createMinimized(JsonLdObjects.Minimization.MINIMAL_ID_ONLY);
      } else {
        //serialize as embedded object
        if (childDirection) {
          //embed children, link parents
          toSerializeFinal = builder.createMinimized(JsonLdObjects.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT);
        } else {
          toSerializeFinal = builder.createMinimized(JsonLdObjects.Minimization.FULL_LINK_CHILDREN_EMBED_PARENT);
        }
      }
      assert toSerializeFinal != null;
      // The minimized copy must keep the original class, so the lookup below finds that class's
      // own serializer.
      assert toSerializeFinal.getClass().equals(toSerialize.getClass());

      // The serializer is found by value class. The asserts below check it is not one of these
      // link serializers, which would route straight back into this method.
      JsonSerializer defaultSerializer = serializerProvider.findValueSerializer(toSerializeFinal.getClass());
      assert defaultSerializer != null: "defaultSerializer is null for " + toSerializeFinal.getClass().getName();

      assert !defaultSerializer.getClass().equals(JsonLdObjectLinkSerializer.ChildLinkSerializer.class);
      assert !defaultSerializer.getClass().equals(JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class);
      assert !defaultSerializer.getClass().equals(JsonLdObjectLinkSerializer.ParentLinkSerializer.class);
      assert !defaultSerializer.getClass().equals(JsonLdObjectLinkSerializer.ParentsLinkListSerializer.class);

      defaultSerializer.serialize(toSerializeFinal, jsonGenerator, serializerProvider);
    } else {
      // toASCIIString percent-encodes any non-ASCII characters, so the link is written as plain
      // ASCII.
      jsonGenerator.writeString(toSerialize.getUri().toASCIIString());
    }
  }
}
