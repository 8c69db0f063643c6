/*
 * Turns JSON references to fedmon objects into Java objects for Jackson. A reference is either a
 * URI string ending in "/<pathClass>/<id>" or an object with "@type", "id" and an optional "@id".
 * Concrete nested subclasses fix the id type, object and builder classes, URI path segment and
 * expected "@type" name; LinkDeserializer yields one object and LinkListDeserializer a list. Both
 * read the current value into a tree and hand it to deserializeSingle or deserializeList, which
 * make a new builder by reflection for each element, set id, URI and the link flag, and call
 * deserializeExtras only for objects that carry "@id".
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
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

public abstract class FedmonFullObjectLinkDeserializer<
        I,
        T extends FedmonApiCommon.FedmonFullObject<I>,
        B extends FedmonApiCommon.FedmonFullObjectBuilder<I, T>,
        X>
extends JsonDeserializer<X> {
    private final Class<I> idClass;
    private final Class<T> objectClass;
    private final Class<B> builderClass;
    private final String pathClass;
    private final String typeClass;
    /**
     * Compiled once in the constructor from pathClass, which is inserted unquoted; the shown path
     * names are plain lowercase words, so they match literally.
     */
    private final Pattern uriPattern;

    public static abstract class LinkListDeserializer<
            I,
            T extends FedmonApiCommon.FedmonFullObject<I>,
            B extends FedmonApiCommon.FedmonFullObjectBuilder<I, T>>
    extends FedmonFullObjectLinkDeserializer<I, T, B, List<T>> {

        public LinkListDeserializer(Class<I> idClass, Class<T> objectClass, Class<B> builderClass, String pathClass, String typeClass) {
            super(idClass, objectClass, builderClass, pathClass, typeClass);
        }

        @Override
        public List<T> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
            // readTree consumes the whole value at the parser's position, nested objects included,
            // so the list logic below works on a complete tree.
            JsonNode node = jsonParser.getCodec().readTree(jsonParser);
            if (node == null)
                return null;
            return deserializeList(node);
        }
    }

    public static abstract class LinkDeserializer<
            I,
            T extends FedmonApiCommon.FedmonFullObject<I>,
            B extends FedmonApiCommon.FedmonFullObjectBuilder<I, T>>
    extends FedmonFullObjectLinkDeserializer<I, T, B, T> {

        public LinkDeserializer(Class<I> idClass, Class<T> objectClass, Class<B> builderClass, String pathClass, String typeClass) {
            super(idClass, objectClass, builderClass, pathClass, typeClass);
        }

        @Override
        public T deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
            JsonNode node = jsonParser.getCodec().readTree(jsonParser);
            if (node == null)
                return null;
            return deserializeSingle(node);
        }
    }

    /**
     * Every field is fixed here and never changed afterwards, so one instance can be reused for
     * many reads.
     */
    public FedmonFullObjectLinkDeserializer(Class<I> idClass, Class<T> objectClass, Class<B> builderClass, String pathClass, String typeClass) {
        this.idClass = idClass;
        this.objectClass = objectClass;
        this.builderClass = builderClass;
        this.pathClass = pathClass;
        this.typeClass = typeClass;

        // With pathClass "server", "a/b/server/17" matches the whole string and group 1 is "17".
        // "a/serverx/17" fails, and so does a trailing "/" or "?" after the id, because matches()
        // needs the id characters to run to the end. The pattern also matches an empty id such as
        // "a/server/".
        this.uriPattern = Pattern.compile(".*/" + pathClass + "/([A-Za-z0-9_.-]*)");
    }

    public static class ResourceClassListDeserializer extends LinkListDeserializer<String, ResourceClass, ResourceClassBuilder> {
        public ResourceClassListDeserializer() {
            super(String.class, ResourceClass.class, ResourceClassBuilder.class, "resourceclass", "ResourceClass");
        }
    }
    public static class ResourceListDeserializer extends LinkListDeserializer<Integer, Resource, ResourceBuilder> {
        public ResourceListDeserializer() {
            super(Integer.class, Resource.class, ResourceBuilder.class, "resource", "Resource");
        }
    }
    public static class ServerListDeserializer extends LinkListDeserializer<Integer, Server, ServerBuilder> {
        public ServerListDeserializer() {
            super(Integer.class, Server.class, ServerBuilder.class, "server", "Server");
        }
    }

    public static class ResourceClassDeserializer extends LinkDeserializer<String, ResourceClass, ResourceClassBuilder> {
        public ResourceClassDeserializer() {
            super(String.class, ResourceClass.class, ResourceClassBuilder.class, "resourceclass", "ResourceClass");
        }
    }
    public static class ResourceDeserializer extends LinkDeserializer<Integer, Resource, ResourceBuilder> {
        public ResourceDeserializer() {
            super(Integer.class, Resource.class, ResourceBuilder.class, "resource", "Resource");
        }
    }
    public static class ServerDeserializer extends LinkDeserializer<Integer, Server, ServerBuilder> {
        public ServerDeserializer() {
            super(Integer.class, Server.class, ServerBuilder.class, "server", "Server");
        }
    }
    public static class ResultDeserializer extends LinkDeserializer<Long, Result, ResultBuilder> {
        public ResultDeserializer() {
            super(Long.class, Result.class, ResultBuilder.class, "result", "Result");
        }
    }
    public static class TaskDeserializer extends LinkDeserializer<Long, Task, TaskBuilder> {
        public TaskDeserializer() {
            super(Long.class, Task.class, TaskBuilder.class, "task", "Task");
        }
    }
    public static class FrequencyDeserializer extends LinkDeserializer<Integer, Frequency, FrequencyBuilder> {
        public FrequencyDeserializer() {
            super(Integer.class, Frequency.class, FrequencyBuilder.class, "frequency", "Frequency");
        }
    }
    public static class UserDeserializer extends LinkDeserializer<String, User, UserBuilder> {
        public UserDeserializer() {
            super(String.class, User.class, UserBuilder.class, "user", "User");
        }
    }
    public static class TestInstanceDeserializer extends LinkDeserializer<Integer, TestInstance, TestInstanceBuilder> {
        public TestInstanceDeserializer() {
            super(Integer.class, TestInstance.class, TestInstanceBuilder.class, "testinstance", "TestInstance");
        }

        /**
         * The name is copied as text when present. testDefinition must be an object; if it is
         * missing or of any other kind, the whole TestInstance read fails with an IOException.
         */
        @Override
        public void deserializeExtras(TestInstanceBuilder builder, JsonNode node) throws IOException {
            { //name
                JsonNode nameField = node.get("name");
                if (nameField != null)
                    builder.setName(nameField.asText());
            }
            { //testDefinition
                JsonNode testDefinitionField = node.get("testDefinition");
                if (testDefinitionField != null && testDefinitionField.isObject()) {
                    FedmonFullObjectLinkDeserializer.TestDefinitionDeserializer testDefinitionDeserializer = new FedmonFullObjectLinkDeserializer.TestDefinitionDeserializer();
                    // The nested definition goes through the same deserializeSingle path, so its
                    // own "@type" and id checks apply. The assert that follows is evaluated only
                    // when JVM assertions are enabled.
                    TestDefinition testDefinition = testDefinitionDeserializer.deserializeSingle(testDefinitionField);
                    assert(testDefinition.mustPreventSerializeAsLink());
                    builder.setTestDefinition(testDefinition);
                    { //parameters
                        JsonNode parametersField = node.get("parameters");
                        // Parameters are inspected only after a valid testDefinition. A missing or
                        // non-object parameters or testbed value is skipped silently and leaves
                        // the testbed parameter unset.
                        if (parametersField != null && parametersField.isObject()) {
                            { //testbed
                                JsonNode testbedField = parametersField.get("testbed");
                                if (testbedField != null && testbedField.isObject()) {
                                    FedmonFullObjectLinkDeserializer.TestbedDeserializer testbedDeserializer = new FedmonFullObjectLinkDeserializer.TestbedDeserializer();
                                    Testbed testbed = testbedDeserializer.deserializeSingle(testbedField);
                                    assert(testbed.mustPreventSerializeAsLink());
                                    builder.setTestbedParameter(testbed);
                                }
                            }
                        }
                    }
                } else {
                    throw new IOException("Unrecognized child object in TestInstance: testDefinitionField=" + testDefinitionField + " in " + node);
                }
            }
        }
    }
    public static class TestDefinitionDeserializer extends LinkDeserializer<String, TestDefinition, TestDefinitionBuilder> {
        public TestDefinitionDeserializer() {
            super(String.class, TestDefinition.class, TestDefinitionBuilder.class, "testdefinition", "TestDefinition");
        }
    }
    public static class TestbedDeserializer extends LinkDeserializer<String, Testbed, TestbedBuilder> {
        public TestbedDeserializer() {
            super(String.class, Testbed.class, TestbedBuilder.class, "testbed", "Testbed");
        }
    }

    /**
     * newInstance needs an accessible no-argument constructor; any failure, including an exception
     * thrown by that constructor, is rethrown as an IOException that names typeClass.
     */
    private B getNewBuilder() throws IOException {
        try {
            return builderClass.newInstance();
        } catch(Exception e) {
            throw new IOException("Exception building new " + typeClass + " during parsing", e);
        }
    }

    /**
     * Parses the id captured from a URI: for Integer ids "17" becomes 17, while empty, non-numeric
     * or out-of-range text throws NumberFormatException rather than IOException. String ids keep
     * the text as is. The final branch is reached only for id classes other than the three used by
     * the shown subclasses.
     */
    private I extractId(String text) {
        if(idClass.equals(Integer.class)) {
            return (I) Integer.valueOf(Integer.parseInt(text));
        } else if(idClass.equals(Long.class)) {
            return (I) Long.valueOf(Long.parseLong(text));
        } else if(idClass.equals(String.class)) {
            return (I) text;
        } else {
            throw new RuntimeException("Unsupported ID type: " + idClass.getName());
        }
    }

    /**
     * Relies on Jackson's lenient conversions: a textual "17" becomes 17, unparsable text becomes
     * 0, and a JSON null id gives 0 for numeric ids and the text "null" for String ids.
     */
    private I extractId(JsonNode node) {
        if(idClass.equals(Integer.class)) {
            return (I) Integer.valueOf(node.asInt());
        } else if(idClass.equals(Long.class)) {
            return (I) Long.valueOf(node.asLong());
        } else if(idClass.equals(String.class)) {
            return (I) node.asText();
        } else {
            throw new RuntimeException("Unsupported ID type: " + idClass.getName());
        }
    }

    /**
     * Any non-array node, an object included, is rejected. Elements are decoded one by one in
     * array order, so an empty array gives an empty list and the first bad element aborts the
     * whole list.
     */
    public List<T> deserializeList(JsonNode node) throws IOException, JsonProcessingException {
        assert(node != null);
        if(!node.isArray()) {
            throw new IOException("Unexpected child. type=" + node.getNodeType());
        }

        List<T> res = new ArrayList<>();
        for(int i = 0 ; i < node.size(); i++) {
            JsonNode arrayElement = node.get(i);
            T resourceClass = deserializeSingle(arrayElement);
            assert (resourceClass != null);
            res.add(resourceClass);
        }
        return res;

    }
    public void deserializeExtras(B builder, JsonNode node) throws IOException {
        //default implementation does nothing
    }

    public T deserializeSingle(JsonNode node) throws IOException, JsonProcessingException {
        assert(node != null);
        // For a string reference the URI syntax is checked first, then the path pattern. The
        // result holds only the id and URI, with the link flag false.
        if (node.isTextual()) {
            String uriStr = node.asText();
            URI uri;
            try {
                uri = new URI(uriStr);
            } catch (URISyntaxException e) {
                throw new IOException("Invalid URI \"" + uriStr + "\"", e);
            }

            Matcher matcher = uriPattern.matcher(uriStr);
            if (matcher.matches()) {
                I id = extractId(matcher.group(1));
                return getNewBuilder().setId(id).setUri(uri).setPreventSerializeAsLink(false).create();
            } else {
                throw new IOException("Unrecognized URI format \"" + uriStr + "\"  (pathClass=" + pathClass + "  uriPattern=" + uriPattern.pattern() + ")");
            }
        } else if(node.isObject()) {
            JsonNode idField = node.get("id");
            JsonNode typeField = node.get("@type");
            JsonNode uriField = node.get("@id");
            // The "@type" value must be text, and "id" must be present and not an array or object.
            // "@id" is optional but must be text when given.
            if(typeField == null || idField == null
                    || !typeField.isTextual()
                    || (idField.isArray() || idField.isObject())) {
                throw new IOException("Unrecognized child object in typeField=" + typeField + " idField=" + idField + " in " + node);
            }
            if(uriField != null && !uriField.isTextual())
                throw new IOException("Unrecognized URI in child object");
            // The comparison is exact and case-sensitive, so "testbed" is rejected by
            // TestbedDeserializer, which expects "Testbed".
            if(!typeField.asText().equals(typeClass) ) {
                throw new IOException("Unexpected child object type \"" + typeField.asText() + "\" (expected \"" + typeClass + "\")");
            }
            I id = extractId(idField);
            // With "@id" the object counts as full: the link flag is true and deserializeExtras
            // reads more fields. Without it only the id is kept, other fields are ignored and no
            // extras are read.
            if(uriField != null) {
                URI uri;
                try {
                    uri = new URI(uriField.asText());
                } catch (URISyntaxException e) {
                    throw new IOException("Invalid URI \"" + uriField.asText() + "\"", e);
                }
                B builder = getNewBuilder();
                builder.setId(id).setUri(uri).setPreventSerializeAsLink(true);
                deserializeExtras(builder, node);
                return builder.create();
            } else {
                return getNewBuilder().setId(id).setPreventSerializeAsLink(false).create();
            }
        } else {
            // Any other node type, such as a number or boolean where one reference is expected,
            // fails here.
            throw new IOException("Unexpected child. type=" + node.getNodeType());
        }
    }
}
