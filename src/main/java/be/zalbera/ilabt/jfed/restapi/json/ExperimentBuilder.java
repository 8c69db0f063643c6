/*
 * Collects the fields of an Experiment through chained setters, each returning the builder, and
 * turns them into an Experiment with create() or a reduced copy with createMinimized(). The copy
 * constructor loads every field from an existing Experiment. The static minimize helpers rely on
 * that: they copy an experiment into a fresh builder and then build its minimized form. The id and
 * uri handed to Experiment come from inherited builder state, not from fields declared here. The
 * four status-detail setters share one StatusDetails value and rebuild it on every call instead of
 * changing it in place.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A builder for an experiment
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Experiment.class)
public class ExperimentBuilder extends PrimaryIdObjectBuilder<Long, Experiment, ExperimentBuilder> {
	private Timestamp expire;
	private Timestamp created;
	private String requestRspec;
	private String manifestRspec;
	private String speaksForCredential;
	private GeniUrn speakingFor;
	private String project;
	private String sliceName;
	private URL am;
	/**
	 * Stays null until it is set or until addSharedWith first runs; a null list is passed to
	 * Experiment as is.
	 */
	private List<GeniUrn> sharedWith;
	private GeniUrn owner;
	private GeniUrn sliceUrn;
	private Experiment.Status status;
	/**
	 * Null means there are no status details at all. The four per-part setters return it to null
	 * whenever all four parts end up null.
	 */
	private Experiment.StatusDetails statusDetails;


	public ExperimentBuilder() {
	}

	/**
	 * Takes each value as orig's getters return it. The sharedWith list reference is stored
	 * without a copy here, so a later addSharedWith appends to that same list object.
	 */
	public ExperimentBuilder(Experiment orig) {
		super(orig);
		this.expire = orig.getExpire();
		this.created = orig.getCreated();
		this.requestRspec = orig.getRequestRspec();
		this.manifestRspec = orig.getManifestRspec();
		this.speaksForCredential = orig.getSpeaksForCredential();
		this.speakingFor = orig.getSpeakingFor();
		this.project = orig.getProject();
		this.sliceName = orig.getSliceName();
		this.am = orig.getAm();
		this.sharedWith = orig.getSharedWith();
		this.owner = orig.getOwner();
		this.sliceUrn = orig.getSliceUrn();
		this.status = orig.getStatus();
		this.statusDetails = orig.getStatusDetails();
	}

	public ExperimentBuilder setExpire(Timestamp expire) {
		this.expire = expire;
		return this;
	}

	public ExperimentBuilder setCreated(Timestamp created) {
		this.created = created;
		return this;
	}

	public ExperimentBuilder setRequestRspec(String requestRspec) {
		this.requestRspec = requestRspec;
		return this;
	}

	public ExperimentBuilder setManifestRspec(String manifestRspec) {
		this.manifestRspec = manifestRspec;
		return this;
	}

	public ExperimentBuilder setSpeaksForCredential(String speaksForCredential) {
		this.speaksForCredential = speaksForCredential;
		return this;
	}

	/**
	 * Parses the text into a GeniUrn, and a null argument clears the field. If
	 * GeniUrnParseException is thrown, the field keeps its previous value, because the assignment
	 * only runs after the GeniUrn constructor returns.
	 */
	public ExperimentBuilder setSpeakingFor(String speakingFor) throws GeniUrn.GeniUrnParseException {
		if (speakingFor == null)
			this.speakingFor = null;
		else
			this.speakingFor = new GeniUrn(speakingFor);
		return this;
	}
	public ExperimentBuilder setSpeakingFor(GeniUrn speakingFor) {
		this.speakingFor = speakingFor;
		return this;
	}

	public ExperimentBuilder setProject(String project) {
		this.project = project;
		return this;
	}

	public ExperimentBuilder setSliceName(String sliceName) {
		this.sliceName = sliceName;
		return this;
	}

	public ExperimentBuilder setAm(URL am) {
		this.am = am;
		return this;
	}

	/**
	 * Stores the caller's list itself, so later addSharedWith calls append to it.
	 */
	public ExperimentBuilder setSharedWith(List<GeniUrn> sharedWith) {
		this.sharedWith = sharedWith;
		return this;
	}
	/**
	 * Creates the list lazily on first use, so a builder with no sharers passes null rather than
	 * an empty list.
	 */
	public ExperimentBuilder addSharedWith(GeniUrn sharedWithUser) {
		if (this.sharedWith == null)
			this.sharedWith = new ArrayList<>();
		this.sharedWith.add(sharedWithUser);
		return this;
	}

	public ExperimentBuilder setOwner(GeniUrn owner) {
		this.owner = owner;
		return this;
	}

	public ExperimentBuilder setSliceUrn(GeniUrn sliceUrn) {
		this.sliceUrn = sliceUrn;
		return this;
	}

	public ExperimentBuilder setStatus(Experiment.Status status) {
		this.status = status;
		return this;
	}

	public ExperimentBuilder setStatusDetails(Experiment.StatusDetails statusDetails) {
		this.statusDetails = statusDetails;
		return this;
	}


	/**
	 * Replaces only the global sliver part of statusDetails and keeps the other three. A null
	 * statusDetails is first treated as four nulls. Example: starting from null,
	 * setGlobalSliverStatus("ready") gives (ready, null, null, null). A later
	 * setGlobalSliverStatus(null) leaves all four parts null, which resets statusDetails to null.
	 */
	public ExperimentBuilder setGlobalSliverStatus(String globalSliverStatus) {
		if (statusDetails == null)
			this.statusDetails = new Experiment.StatusDetails(null,null,null,null);
		// Read only after the null check, so the getters below are never called on null.
		Experiment.StatusDetails orig = statusDetails;
		this.statusDetails = new Experiment.StatusDetails(globalSliverStatus, orig.getAllocationStatus(), orig.getOperationalStatus(), orig.getjFedExperimentState());
		// Collapsing an all-null result keeps "no details" represented as null instead of as an
		// empty StatusDetails.
		if (this.statusDetails.getAllocationStatus() == null &&
				this.statusDetails.getGlobalSliverStatus() == null &&
				this.statusDetails.getOperationalStatus() == null &&
				this.statusDetails.getjFedExperimentState() == null)
			this.statusDetails = null;
		return this;
	}
	/**
	 * Same rebuild as setGlobalSliverStatus, but it replaces only the allocation part, the second
	 * constructor argument.
	 */
	public ExperimentBuilder setAllocationStatus(String allocationStatus) {
		if (statusDetails == null)
			this.statusDetails = new Experiment.StatusDetails(null,null,null,null);
		Experiment.StatusDetails orig = statusDetails;
		this.statusDetails = new Experiment.StatusDetails(orig.getGlobalSliverStatus(), allocationStatus, orig.getOperationalStatus(), orig.getjFedExperimentState());
		if (this.statusDetails.getAllocationStatus() == null &&
				this.statusDetails.getGlobalSliverStatus() == null &&
				this.statusDetails.getOperationalStatus() == null &&
				this.statusDetails.getjFedExperimentState() == null)
			this.statusDetails = null;
		return this;
	}
	/**
	 * Same rebuild again, replacing only the operational part, the third constructor argument.
	 */
	public ExperimentBuilder setOperationalStatus(String operationalStatus) {
		if (statusDetails == null)
			this.statusDetails = new Experiment.StatusDetails(null,null,null,null);
		Experiment.StatusDetails orig = statusDetails;
		this.statusDetails = new Experiment.StatusDetails(orig.getGlobalSliverStatus(), orig.getAllocationStatus(), operationalStatus, orig.getjFedExperimentState());
		if (this.statusDetails.getAllocationStatus() == null &&
				this.statusDetails.getGlobalSliverStatus() == null &&
				this.statusDetails.getOperationalStatus() == null &&
				this.statusDetails.getjFedExperimentState() == null)
			this.statusDetails = null;
		return this;
	}
	/**
	 * Same rebuild again, replacing only the experiment-state part, the fourth constructor
	 * argument.
	 */
	public ExperimentBuilder setJFedExperimentState(String jfedExperimentState) {
		if (statusDetails == null)
			this.statusDetails = new Experiment.StatusDetails(null,null,null,null);
		Experiment.StatusDetails orig = statusDetails;
		this.statusDetails = new Experiment.StatusDetails(orig.getGlobalSliverStatus(), orig.getAllocationStatus(), orig.getOperationalStatus(), jfedExperimentState);
		if (this.statusDetails.getAllocationStatus() == null &&
				this.statusDetails.getGlobalSliverStatus() == null &&
				this.statusDetails.getOperationalStatus() == null &&
				this.statusDetails.getjFedExperimentState() == null)
			this.statusDetails = null;
		return this;
	}


	/**
	 * Passes every field straight through together with the inherited id and uri. The
	 * embedded-object flag comes from the inherited
	 * mustSerializeAsEmbeddedObjectForNonMinimizedCreate(), not from any minimization.
	 */
	@Override
	public Experiment create() {
		return new Experiment(id, expire, created, requestRspec, manifestRspec, speaksForCredential, speakingFor, project, sliceName, am, sharedWith, owner, sliceUrn, status, statusDetails, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
	}

	/**
	 * FULL delegates to create(), so its embedded flag follows create() and not
	 * minimization.serializeAsEmbeddedObject(). For every other level, id and uri are kept only
	 * when includeId() is true. The fourteen other properties are kept only when
	 * includeOtherProperties() is true, and the embedded flag is taken from the minimization.
	 */
	@Override
	public Experiment createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
		if (minimization == JsonLdObjectsMetaData.Minimization.FULL)
			return create();
		return new Experiment(
				minimization.includeId() ? id : null,
				minimization.includeOtherProperties() ? expire : null,
				minimization.includeOtherProperties() ? created : null,
				minimization.includeOtherProperties() ? requestRspec : null,
				minimization.includeOtherProperties() ? manifestRspec : null,
				minimization.includeOtherProperties() ? speaksForCredential : null,
				minimization.includeOtherProperties() ? speakingFor : null,
				minimization.includeOtherProperties() ? project : null,
				minimization.includeOtherProperties() ? sliceName : null,
				minimization.includeOtherProperties() ? am : null,
				minimization.includeOtherProperties() ? sharedWith : null,
				minimization.includeOtherProperties() ? owner : null,
				minimization.includeOtherProperties() ? sliceUrn : null,
				minimization.includeOtherProperties() ? status : null,
				minimization.includeOtherProperties() ? statusDetails : null,
				minimization.includeId() ? uri : null,
				minimization.serializeAsEmbeddedObject()
		);
	}

	/**
	 * Returns null for a null collection. Otherwise it returns a new list in the collection's
	 * iteration order, holding one minimized copy per element, so an empty collection gives an
	 * empty list. A null element makes the copy constructor throw.
	 */
	public static List<Experiment> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<Experiment> in) {
		if (in == null)
			return null;
		List<Experiment> res = new ArrayList<>();
		for (Experiment tb : in)
			res.add(new ExperimentBuilder(tb).createMinimized(minimization));
		return res;
	}

	/**
	 * Single-object form of the method above: null in gives null out.
	 */
	public static Experiment minimize(JsonLdObjectsMetaData.Minimization minimization, Experiment in) {
		if (in == null)
			return null;
		return new ExperimentBuilder(in).createMinimized(minimization);
	}

	public Timestamp getExpire() {
		return expire;
	}

	public Timestamp getCreated() {
		return created;
	}

	public String getRequestRspec() {
		return requestRspec;
	}

	public String getManifestRspec() {
		return manifestRspec;
	}

	public String getSpeaksForCredential() {
		return speaksForCredential;
	}

	public GeniUrn getSpeakingFor() {
		return speakingFor;
	}



	public String getProject() {
		return project;
	}

	public String getSliceName() {
		return sliceName;
	}

	public URL getAm() {
		return am;
	}

	public List<GeniUrn> getSharedWith() {
		return sharedWith;
	}

	public GeniUrn getOwner() {
		return owner;
	}

	public GeniUrn getSliceUrn() {
		return sliceUrn;
	}

	public Experiment.Status getStatus() {
		return status;
	}

	public Experiment.StatusDetails getStatusDetails() {
		return statusDetails;
	}
}
