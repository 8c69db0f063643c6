package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Mutable builder for TestDefinition. Each create call builds a new instance from the current
 * fields.
 */
@JsonLdObjects.JsonLdObjectBuilderInfo(objectClass = TestDefinition.class)
public class TestDefinitionBuilder implements JsonLdObjects.LdObjectWithIdBuilder<String, TestDefinition> {

	private String id;

	private String type;

	private Long maxTestDurationMs;

	private List<TestDefinitionParameter> parameters;

	private URI uri;
	private URI testInstancesUri;

	public TestDefinitionBuilder() {
	}

	public TestDefinitionBuilder(TestDefinition orig) {
		this.id = orig.getId();
		this.type = orig.getType();
		this.maxTestDurationMs = orig.getMaxTestDurationMs();
		// Keeps the original's list reference rather than a copy, so both may share one list.
		this.parameters = orig.getParameters();
		this.uri = orig.getUri();
		this.testInstancesUri = orig.getTestInstancesUri();
	}

	@Override
	public TestDefinitionBuilder setId(String id) {
		this.id = id;
		return this;
	}
	@Override
	public TestDefinitionBuilder setUri(URI uri) {
		this.uri = uri;
		return this;
	}

	public TestDefinitionBuilder setTestInstancesUri(URI testInstancesUri) {
		this.testInstancesUri = testInstancesUri;
		return this;
	}

	public TestDefinitionBuilder setType(String type) {
		this.type = type;
		return this;
	}

	public TestDefinitionBuilder setMaxTestDurationMs(Long maxTestDurationMs) {
		this.maxTestDurationMs = maxTestDurationMs;
		return this;
	}

	public TestDefinitionBuilder setParameters(List<TestDefinitionParameter> parameters) {
		this.parameters = parameters;
		return this;
	}

	@Override
	public TestDefinition create() {
		return new TestDefinition(id, type, maxTestDurationMs, parameters, uri, testInstancesUri,
				mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
	}

	@Override
	public TestDefinition createMinimized(JsonLdObjects.Minimization minimization) {
		TestDefinition minimized = new TestDefinition(
				minimization.includeId() ? id : null,
				minimization.includeOtherProperties() ? type : null,
				minimization.includeOtherProperties() ? maxTestDurationMs : null,
				minimization.includeOtherProperties() ? parameters : null,
				minimization.includeId() ? uri : null,
				minimization.includeOtherProperties() ? testInstancesUri : null,
				minimization.serializeAsEmbeddedObject()
		);
		return minimized;
	}

	/**
	 * A null collection gives null, not an empty list. The output follows the collection's
	 * iteration order, one entry per input.
	 */
	public static List<TestDefinition> minimize(JsonLdObjects.Minimization minimization, Collection<TestDefinition> in) {
		if (in == null)
			return null;
		List<TestDefinition> res = new ArrayList<>();
		for (TestDefinition tb : in) {
			res.add(new TestDefinitionBuilder(tb).createMinimized(minimization));
		}
		return res;
	}

	/**
	 * A null input gives null rather than throwing.
	 */
	public static TestDefinition minimize(JsonLdObjects.Minimization minimization, TestDefinition in) {
		if (in == null)
			return null;
		return new TestDefinitionBuilder(in).createMinimized(minimization);
	}

	@Override
	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public Long getMaxTestDurationMs() {
		return maxTestDurationMs;
	}

	public List<TestDefinitionParameter> getParameters() {
		return parameters;
	}

	@Override
	public URI getUri() {
		return uri;
	}

	public URI getTestInstancesUri() {
		return testInstancesUri;
	}
}
