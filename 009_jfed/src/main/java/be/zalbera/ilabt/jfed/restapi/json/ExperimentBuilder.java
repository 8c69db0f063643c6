/*
 * Collects the fields of an Experiment step by step and turns them into one with create, or into a
 * trimmed copy with createMinimized. Each setter stores its value and returns the builder, so
 * calls can be chained. The copy constructor loads every field from an existing Experiment, so
 * that Experiment can be altered or minimized. The four status detail setters share one
 * StatusDetails value: each change rebuilds it, and it is dropped when all four parts are null.
 * The static minimize helpers pass each given Experiment through a fresh copy builder and
 * createMinimized.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjects;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonLdObjects.JsonLdObjectBuilderInfo(objectClass = Experiment.class)
public class ExperimentBuilder implements JsonLdObjects.LdObjectWithIdBuilder<Long, Experiment> {
    private Long id;
    
    private Timestamp expire;
    private Timestamp created;
    
    private String requestRspec;
    private String manifestRspec;
    private String speaksForCredential;
    /**
     * Can be filled from a URN string through setSpeakingFor(String), which parses it, or from a
     * ready GeniUrn.
     */
    private GeniUrn speakingFor;
    private String project;
    private String sliceName;
    private URL am;
    /**
     * Stays null until setSharedWith or addSharedWith gives it a list.
     */
    private List<GeniUrn> sharedWith;
    private GeniUrn owner;
    private GeniUrn sliceUrn;
    private Experiment.Status status;
    /**
     * Null whenever none of the four status detail parts is set, because every part setter
     * collapses an all-null value back to null.
     */
    private Experiment.StatusDetails statusDetails;
    
    private URI uri;

    public ExperimentBuilder() {
    }
    
    /**
     * Reads every field through orig's getters, so orig must not be null. The sharedWith list is
     * kept as the same reference orig returns and is not copied here, so a later addSharedWith
     * appends to that list object.
     */
    public ExperimentBuilder(Experiment orig) {
        this.id = orig.getId();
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
        this.uri = orig.getUri();
    }

    @Override
    public ExperimentBuilder setId(Long id) {
        this.id = id;
        return this;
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
     * A null string clears the field; any other string is parsed into a GeniUrn. If parsing throws
     * GeniUrnParseException, the assignment never runs and the previous value stays in place.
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

    public ExperimentBuilder setSharedWith(List<GeniUrn> sharedWith) {
        this.sharedWith = sharedWith;
        return this;
    }
    
    /**
     * Creates an empty ArrayList on first use, so adding to a builder whose list is still null
     * works; duplicate entries are not filtered.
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
     * When no details exist yet, starts from an all-null StatusDetails so the other three parts
     * can still be read from it.
     */
    public ExperimentBuilder setGlobalSliverStatus(String globalSliverStatus) {
        if (this.statusDetails == null)
            this.statusDetails = new Experiment.StatusDetails(null, null, null, null);
        Experiment.StatusDetails orig = this.statusDetails;
        // Builds a new StatusDetails with only the global sliver status replaced; the instance
        // held before is not modified here.
        this.statusDetails = new Experiment.StatusDetails(globalSliverStatus,
                orig.getAllocationStatus(),
                orig.getOperationalStatus(),
                orig.getjFedExperimentState());
        // Collapses the details back to null when every part is null. For example,
        // setGlobalSliverStatus("x") followed by setGlobalSliverStatus(null), with nothing else
        // set, ends with statusDetails null rather than an empty object.
        if (this.statusDetails.getAllocationStatus() == null &&
                this.statusDetails.getGlobalSliverStatus() == null &&
                this.statusDetails.getOperationalStatus() == null &&
                this.statusDetails.getjFedExperimentState() == null)
            this.statusDetails = null;
        return this;
    }

    /**
     * Same rebuild as setGlobalSliverStatus, but only the allocation status is replaced, and the
     * value still collapses to null when all four parts end up null.
     */
    public ExperimentBuilder setAllocationStatus(String allocationStatus) {
        if (this.statusDetails == null)
            this.statusDetails = new Experiment.StatusDetails(null, null, null, null);
        Experiment.StatusDetails orig = this.statusDetails;
        this.statusDetails = new Experiment.StatusDetails(orig.getGlobalSliverStatus(),
                allocationStatus,
                orig.getOperationalStatus(),
                orig.getjFedExperimentState());
        if (this.statusDetails.getAllocationStatus() == null &&
                this.statusDetails.getGlobalSliverStatus() == null &&
                this.statusDetails.getOperationalStatus() == null &&
                this.statusDetails.getjFedExperimentState() == null)
            this.statusDetails = null;
        return this;
    }

    /**
     * Same rebuild pattern, replacing only the operational status and keeping the other three
     * parts from the current details.
     */
    public ExperimentBuilder setOperationalStatus(String operationalStatus) {
        if (this.statusDetails == null)
            this.statusDetails = new Experiment.StatusDetails(null, null, null, null);
        Experiment.StatusDetails orig = this.statusDetails;
        this.statusDetails = new Experiment.StatusDetails(orig.getGlobalSliverStatus(),
                orig.getAllocationStatus(),
                operationalStatus,
                orig.getjFedExperimentState());
        if (this.statusDetails.getAllocationStatus() == null &&
                this.statusDetails.getGlobalSliverStatus() == null &&
                this.statusDetails.getOperationalStatus() == null &&
                this.statusDetails.getjFedExperimentState() == null)
            this.statusDetails = null;
        return this;
    }

    /**
     * Same rebuild pattern, replacing only the jFed experiment state; an all-null result again
     * leaves statusDetails null.
     */
    public ExperimentBuilder setJFedExperimentState(String jfedExperimentState) {
        if (this.statusDetails == null)
            this.statusDetails = new Experiment.StatusDetails(null, null, null, null);
        Experiment.StatusDetails orig = this.statusDetails;
        this.statusDetails = new Experiment.StatusDetails(orig.getGlobalSliverStatus(),
                orig.getAllocationStatus(),
                orig.getOperationalStatus(),
                jfedExperimentState);
        if (this.statusDetails.getAllocationStatus() == null &&
                this.statusDetails.getGlobalSliverStatus() == null &&
                this.statusDetails.getOperationalStatus() == null &&
                this.statusDetails.getjFedExperimentState() == null)
            this.statusDetails = null;
        return this;
    }

    @Override
    public ExperimentBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    @Override
    public Experiment create() {
        // Passes every field as held, including the sharedWith and statusDetails references. The
        // embedded-object flag comes from mustSerializeAsEmbeddedObjectForNonMinimizedCreate
        // rather than from a Minimization.
        return new Experiment(id,
                expire,
                created,
                requestRspec,
                manifestRspec,
                speaksForCredential,
                speakingFor,
                project,
                sliceName,
                am,
                sharedWith,
                owner,
                sliceUrn,
                status,
                statusDetails,
                uri, 
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public Experiment createMinimized(JsonLdObjects.Minimization minimization) {
        // FULL is sent straight to create, so the full form uses the non-minimized embedded flag
        // instead of FULL's own serializeAsEmbeddedObject.
        if (minimization == JsonLdObjects.Minimization.FULL)
            return create();
        
        // id and uri are kept only when includeId is true, and all other fields only when
        // includeOtherProperties is true. For a minimization that includes the id but no other
        // properties, the result carries just id, uri and the embedded flag, with every other
        // field null.
        return new Experiment(minimization.includeId() ? id : null, 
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
                minimization.serializeAsEmbeddedObject());
    }
    
    /**
     * Returns null for a null collection and an empty list for an empty one. Otherwise it returns
     * one minimized Experiment per element, in the collection's iteration order. Elements must not
     * be null, since the copy constructor reads each one.
     */
    public static List<Experiment> minimize(JsonLdObjects.Minimization minimization, Collection<Experiment> in) {
        if (in==null)
            return null;
        List<Experiment> res = new ArrayList<>();
        for (Experiment tb : in)
            res.add(new ExperimentBuilder(tb).createMinimized(minimization));
        return  res;
    }
    
    /**
     * Single-object form: a null input gives null, otherwise a copy builder minimizes it.
     */
    public static Experiment minimize(JsonLdObjects.Minimization minimization, Experiment in) {
        if (in==null)
            return null;
        return new ExperimentBuilder(in).createMinimized(minimization);
    }

    @Override
    public Long getId() {
        return id;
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

    /**
     * Returns the held list itself, so changes made through it also change what create passes on.
     */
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

    @Override
    public URI getUri() {
        return uri;
    }
}
