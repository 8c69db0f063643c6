/*
 * Immutable value for one test definition, read from and written to JSON-LD by Jackson. On input
 * Jackson uses the annotated constructor, which passes on to the full constructor with the
 * embedded flag set to false. On output the getters supply the fields, with "@id" and
 * "testInstances" holding URIs and "@type" holding the class name. The name-based helpers each
 * scan the parameter list for the first parameter with a matching name. equals, hashCode and
 * toString use the six data fields, not the embedded flag.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjects.JsonLdObjectInfo(pathName = "testdefinition", builderClass = TestDefinitionBuilder.class)
public class TestDefinition implements JsonLdObjects.LdObjectWithId<String> {
	private static final Logger LOG = LoggerFactory.getLogger(TestDefinition.class);

	private final String id;
	private final String type;
	private final Long maxTestDurationMs;
	private final List<TestDefinitionParameter> parameters;
	private final URI uri;
	private final URI testInstancesUri;

	/**
	 * Not part of the JSON, and not compared by equals or hashCode. It can only be true when built
	 * through the seven-argument constructor.
	 */
	private final boolean serializeInfo_SerializeAsEmbeddedObject;

	@JsonCreator
	TestDefinition(@JsonProperty("id") String id,
	               @JsonProperty("type") String type,
	               @JsonProperty("maxTestDurationMs") Long maxTestDurationMs,
	               @JsonProperty("parameters") List<TestDefinitionParameter> parameters,
	               @JsonProperty("@id") URI uri,
	               @JsonProperty("testInstances") URI testInstancesUri) {
		// Objects read from JSON are never marked as embedded.
		this(id, type, maxTestDurationMs, parameters, uri, testInstancesUri, false);
	}

	TestDefinition(String id,
	               String type,
	               Long maxTestDurationMs,
	               List<TestDefinitionParameter> parameters,
	               URI uri,
	               URI testInstancesUri,
	               boolean serializeInfo_SerializeAsEmbeddedObject) {
		this.id = id;
		this.type = type;
		this.maxTestDurationMs = maxTestDurationMs;
		// Callers get an unmodifiable view through getParameters. A null list stays null, so that
		// getter can return null.
		this.parameters = parameters == null ? null : Collections.unmodifiableList(parameters);
		this.uri = uri;
		this.testInstancesUri = testInstancesUri;
		this.serializeInfo_SerializeAsEmbeddedObject = serializeInfo_SerializeAsEmbeddedObject;
	}

	@JsonProperty
	@Override
	public String getId() {
		return id;
	}

	@JsonProperty
	public String getType() {
		return type;
	}

	@JsonProperty
	public Long getMaxTestDurationMs() {
		return maxTestDurationMs;
	}

	@JsonProperty
	public List<TestDefinitionParameter> getParameters() {
		return parameters;
	}


	@JsonProperty("@id")
	@Override
	public URI getUri() {
		return uri;
	}

	@JsonProperty("testInstances")
	public URI getTestInstancesUri() {
		return testInstancesUri;
	}

	@JsonProperty("@type")
	@Override
	public String getClassName() {
		// Uses the runtime class, so the written "@type" is "TestDefinition" for this class.
		return this.getClass().getSimpleName();
	}
	@JsonProperty("@type")
	private void setClassName(String className) {
		// Jackson calls this private setter for an incoming "@type". Any other value throws, which
		// makes the read fail. A missing "@type" is accepted.
		if (!this.getClass().getSimpleName().equals(className))
			throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
	}

	@JsonIgnore
	public TestDefinitionParameter getParameter(String name) {
		// Linear scan in list order. Parameters with a null name are skipped, and only the first
		// name match is returned, so a later duplicate is never found. Returns null when nothing
		// matches.
		for (TestDefinitionParameter parameter : parameters) {
			if (parameter.getName() != null && parameter.getName().equals(name)) {
				return parameter;
			}
		}
		return null;
	}

	@JsonIgnore
	public String getParameterType(String name) {
		// Same lookup as getParameter. A null result can mean either no match or a matching
		// parameter whose type is null.
		for (TestDefinitionParameter parameter : parameters) {
			if (parameter.getName() != null && parameter.getName().equals(name)) {
				return parameter.getType();
			}
		}
		return null;
	}

	@JsonIgnore
	public String getParameterDescription(String name) {
		for (TestDefinitionParameter parameter : parameters) {
			if (parameter.getName() != null && parameter.getName().equals(name)) {
				return parameter.getDescription();
			}
		}
		return null;
	}

	@JsonIgnore
	public String getParameterDefault(String name) {
		// As above, null can mean no such parameter or no default value.
		for (TestDefinitionParameter parameter : parameters) {
			if (parameter.getName() != null && parameter.getName().equals(name)) {
				return parameter.getDefaultValue();
			}
		}
		return null;
	}

	@JsonIgnore
	@Override
	public boolean getSerializeAsEmbeddedObject() {
		return serializeInfo_SerializeAsEmbeddedObject;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TestDefinition that = (TestDefinition) o;

		// The embedded flag is not compared, so two instances that differ only there are equal.
		if (maxTestDurationMs != null ? !maxTestDurationMs.equals(that.maxTestDurationMs) : that.maxTestDurationMs != null)
			return false;
		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null) return false;
		if (type != null ? !type.equals(that.type) : that.type != null) return false;
		if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
		if (testInstancesUri != null ? !testInstancesUri.equals(that.testInstancesUri) : that.testInstancesUri != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same six fields as equals, in a different order, so equal objects get equal
		// hashes.
		int result = (uri != null ? uri.hashCode() : 0);
		result = 31 * result + (id != null ? id.hashCode() : 0);
		result = 31 * result + (testInstancesUri != null ? testInstancesUri.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (maxTestDurationMs != null ? maxTestDurationMs.hashCode() : 0);
		result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// A fresh mapper applies this class's annotations. The text therefore matches the written
		// JSON, including "@id", "@type" and "testInstances", and omits null fields.
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			// Serialization errors are logged and returned as text, so toString does not throw.
			LOG.error("Exception converting TestDefinition " + getId() + " to JSON", e);
			return "Exception converting TestDefinition " + getId() + " to JSON: " + e.getMessage();
		}
	}
}
