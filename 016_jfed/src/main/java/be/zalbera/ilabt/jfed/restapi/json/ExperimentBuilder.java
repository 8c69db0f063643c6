/*
 * Collects the sixteen fields of an Experiment in mutable form so they can be set one at a time
 * and then turned into an Experiment by create. It starts either empty, with every field null, or
 * from an existing Experiment whose values are read through its getters. Each setter returns the
 * builder itself so calls can be chained. create may be called more than once, each time building
 * a new Experiment from whatever the fields hold at that moment. The four single-part status
 * setters share the statusDetails field and keep it null whenever all four of its parts are null.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ExperimentBuilder{
    private Long id;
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
     * Holds whatever list was last passed to setSharedWith or read from the copied Experiment;
     * addSharedWith appends to that same object, and create and getSharedWith hand on the same
     * reference.
     */
    private List<GeniUrn> sharedWith;
    private GeniUrn owner;
    private GeniUrn sliceUrn;
    private Experiment.Status status;
    /**
     * Replaced as a whole by setStatusDetails, or rebuilt with one part changed by the four
     * single-part setters below.
     */
    private Experiment.StatusDetails statusDetails;
    private URI uri;

    /**
     * construct empty builder
     */
    public ExperimentBuilder(){

    }

    /**
     * construct builder from existing Experiment
     * @param orig existing Experiment
     */
    public ExperimentBuilder(Experiment orig){
        // Each field takes the value returned by the matching getter of orig, so orig must not be
        // null; the builder stores the references those getters return.
        this.id = orig.getId();
        this.expire = orig.getExpire();
        this.created = orig.getCreated();
        this.requestRspec = orig.getRequestRspec();
        this.manifestRspec = orig.getManifestRspec();
        this.speaksForCredential = orig.getSpeaksForCredential();
        this.speakingFor  = orig.getSpeakingFor();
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
     * A null string clears the field; otherwise the text is parsed into a GeniUrn, and if parsing
     * throws, the exception reaches the caller and the field keeps its previous value.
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
     * Stores the given list itself, so later calls to addSharedWith change the caller's list too;
     * null clears it.
     */
    public ExperimentBuilder setSharedWith(List<GeniUrn> sharedWith) {
        this.sharedWith = sharedWith;
        return this;
    }

    /**
     * Creates a new ArrayList on first use when no list is held, then appends; duplicates and null
     * entries are appended as given, since nothing here checks for them.
     */
    public ExperimentBuilder addSharedWith(GeniUrn sharedWithUser){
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
     * Builds a new StatusDetails with only the global sliver status replaced and the other three
     * parts copied from the current one (an all-null one if none is held yet), so an object
     * earlier passed to setStatusDetails is not changed. If all four parts end up null the field
     * is set back to null: for example, setGlobalSliverStatus("x") followed by
     * setGlobalSliverStatus(null) on an empty builder leaves statusDetails null again.
     */
    public ExperimentBuilder setGlobalSliverStatus(String globalSliverStatus) {
        if (this.statusDetails == null)
            this.statusDetails = new Experiment.StatusDetails(null, null, null, null);
        Experiment.StatusDetails orig = this.statusDetails;
        this.statusDetails = new Experiment.StatusDetails(globalSliverStatus, orig.getAllocationStatus(), orig.getOperationalStatus(), orig.getjFedExperimentState());
        if (this.statusDetails.getAllocationStatus() == null && this.statusDetails.getGlobalSliverStatus() == null && this.statusDetails.getOperationalStatus() == null && this.statusDetails.getjFedExperimentState() == null)
            this.statusDetails = null;
        return this;
    }

    /**
     * Same pattern as setGlobalSliverStatus, replacing only the allocation status; calling it with
     * null on a builder that holds no status details leaves the field null rather than creating an
     * all-null object.
     */
    public ExperimentBuilder setAllocationStatus(String allocationStatus) {
        if (this.statusDetails == null)
            this.statusDetails = new Experiment.StatusDetails(null, null, null, null);
        Experiment.StatusDetails orig = this.statusDetails;
        this.statusDetails = new Experiment.StatusDetails(orig.getGlobalSliverStatus(), allocationStatus, orig.getOperationalStatus(), orig.getjFedExperimentState());
        if (this.statusDetails.getAllocationStatus() == null && this.statusDetails.getGlobalSliverStatus() == null && this.statusDetails.getOperationalStatus() == null && this.statusDetails.getjFedExperimentState() == null)
            this.statusDetails = null;
        return this;
    }

    /**
     * Same pattern, replacing only the operational status.
     */
    public ExperimentBuilder setOperationalStatus(String operationalStatus) {
        if (this.statusDetails == null)
            this.statusDetails = new Experiment.StatusDetails(null, null, null, null);
        Experiment.StatusDetails orig = this.statusDetails;
        this.statusDetails = new Experiment.StatusDetails(orig.getGlobalSliverStatus(), orig.getAllocationStatus(), operationalStatus, orig.getjFedExperimentState());
        if (this.statusDetails.getAllocationStatus() == null && this.statusDetails.getGlobalSliverStatus() == null && this.statusDetails.getOperationalStatus() == null && this.statusDetails.getjFedExperimentState() == null)
            this.statusDetails = null;
        return this;
    }

    /**
     * Same pattern, replacing only the jFed experiment state part.
     */
    public ExperimentBuilder setJFedExperimentState(String jfedExperimentState) {
        if (this.statusDetails == null)
            this.statusDetails = new Experiment.StatusDetails(null, null, null, null);
        Experiment.StatusDetails orig = this.statusDetails;
        this.statusDetails = new Experiment.StatusDetails(orig.getGlobalSliverStatus(), orig.getAllocationStatus(), orig.getOperationalStatus(), jfedExperimentState);
        if (this.statusDetails.getAllocationStatus() == null && this.statusDetails.getGlobalSliverStatus() == null && this.statusDetails.getOperationalStatus() == null && this.statusDetails.getjFedExperimentState() == null)
            this.statusDetails = null;
        return this;
    }

    public ExperimentBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    /**
     * No field is checked here, so unset fields reach the Experiment constructor as null; the
     * builder stays usable afterwards and later calls reflect any further changes.
     */
    public Experiment create(){
        return new Experiment(id, expire, created, requestRspec, manifestRspec, speaksForCredential, speakingFor, project, sliceName, am, sharedWith, owner, sliceUrn, status, statusDetails, uri);
    }


    //getters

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
     * Returns the held list itself, not a copy, so changes made through it also affect the builder
     * and later Experiments it creates.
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

    public URI getUri() {
        return uri;
    }
}
