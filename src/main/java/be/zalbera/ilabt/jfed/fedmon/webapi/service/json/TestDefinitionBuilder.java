/*
 * Assembles TestDefinition objects from fields set through chained setters, each returning the
 * builder, or copied from an existing TestDefinition by the copying constructor. create passes
 * every field through unchanged. createMinimized keeps id and uri only when the minimization
 * includes the id, and nulls the other properties unless it includes them. The static minimize
 * helpers chain these steps: copy each input into a fresh builder, then minimize it.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Mutable builder for TestDefinition. Each create call builds a new instance from the current
 * fields.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestDefinition.class)
public class TestDefinitionBuilder extends PrimaryIdObjectBuilder<String, TestDefinition, TestDefinitionBuilder> {

	private String type;

	/**
	 * Boxed, so it stays null until set, and create passes that null on as is.
	 */
	private Long maxTestDurationMs;

	private List<TestDefinitionParameter> parameters;
	private URI testInstancesUri;
	private String geniDatastoreMetric;
	private String geniDatastoreDescription;
	private String geniDatastoreUnits;

	public TestDefinitionBuilder setGeniDatastoreMetric(String geniDatastoreMetric) { this.geniDatastoreMetric = geniDatastoreMetric; return this; }

	public TestDefinitionBuilder setGeniDatastoreDescription(String geniDatastoreDescription) { this.geniDatastoreDescription = geniDatastoreDescription; return this; }

	public TestDefinitionBuilder setGeniDatastoreUnits(String geniDatastoreUnits) { this.geniDatastoreUnits = geniDatastoreUnits; return this; }

	public TestDefinitionBuilder() {
	}

	/**
	 * orig must be non-null; both static minimize methods check for null before calling this.
	 */
	public TestDefinitionBuilder(TestDefinition orig) {
		this.geniDatastoreMetric = orig.getGeniDatastoreMetric();
		this.geniDatastoreDescription = orig.getGeniDatastoreDescription();
		this.geniDatastoreUnits = orig.getGeniDatastoreUnits();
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
		// Arguments follow TestDefinition's constructor order; uri and testInstancesUri are both
		// URIs, so swapping them would still compile, and the order must be kept by hand.
		return new TestDefinition(id, type, maxTestDurationMs, parameters, uri, testInstancesUri,
				geniDatastoreMetric, geniDatastoreDescription, geniDatastoreUnits, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
	}

	@Override
	public TestDefinition createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
		// For example, a minimization where includeId is true and includeOtherProperties is false
		// yields only id, uri and the embedded flag, with the seven other properties set to null.
		return new TestDefinition(
				minimization.includeId() ? id : null,
				minimization.includeOtherProperties() ? type : null,
				minimization.includeOtherProperties() ? maxTestDurationMs : null,
				minimization.includeOtherProperties() ? parameters : null,
				minimization.includeId() ? uri : null,
				minimization.includeOtherProperties() ? testInstancesUri : null,
				minimization.includeOtherProperties() ? geniDatastoreMetric : null,
				minimization.includeOtherProperties() ? geniDatastoreDescription : null,
				minimization.includeOtherProperties() ? geniDatastoreUnits : null,
				minimization.serializeAsEmbeddedObject()
		);
	}

	/**
	 * A null collection gives null, not an empty list. The output follows the collection's
	 * iteration order, one entry per input.
	 */
	public static List<TestDefinition> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<TestDefinition> in) {
		if (in == null)
			return null;
		List<TestDefinition> res = new ArrayList<>();
		for (TestDefinition tb : in) {
			// Each element gets its own builder, so no state carries from one entry to the next;
			// elements are not null-checked here, and a null element would throw in the copying
			// constructor.
			res.add(new TestDefinitionBuilder(tb).createMinimized(minimization));
		}
		return res;
	}

	/**
	 * A null input gives null rather than throwing.
	 */
	public static TestDefinition minimize(JsonLdObjectsMetaData.Minimization minimization, TestDefinition in) {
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

	/**
	 * Returns the stored list reference itself, not a copy.
	 */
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
