package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.filefetcher.ExperimentSpecificationFileManager;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.parser.ExperimentSpecificationParser;
import be.zalbera.ilabt.jfed.espec.filefetcher.FileFetcher;
import be.zalbera.ilabt.jfed.espec.util.ESpecLogListener;
import be.zalbera.ilabt.jfed.espec.util.ESpecLogger;
import be.zalbera.ilabt.jfed.experiment.util.ExperimentRestoreInformation;
import be.zalbera.ilabt.jfed.git.GitAuthPreferences;
import be.zalbera.ilabt.jfed.highlevel.jobs.link_test.LinkTestListener;
import be.zalbera.ilabt.jfed.highlevel.jobs.link_test.LinkTestLogger;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGeneratorFactory;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.model.DistributeSshKeypair;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Experiment class: contains all info for the experiment.
 * Includes the Slice, the request rspecs and the requested
 *   start and end time.
 */
public class Experiment {

    private static final Logger LOG = LoggerFactory.getLogger(Experiment.class);
    @Nonnull
    private final String name;
    @Nullable
    private final String subAuthName;
    // when restoring this is the new request added to the existing experiment
    @Nullable
    private RequestRspecSource newRequestRspecSource;
    // when restoring this is the previous request of the existing experiment
    @Nullable
    private final RequestRspecSource existingRequestRspecSource;
    @Nullable
    private final Instant requestedStartTime;
    @Nullable
    private final Instant requestedEndTime;
    @Nullable
    private final List<UserSpec> userSpecs;
    private final boolean requestSla;
    // users the slice is shared with (may be empty)
    @Nonnull
    private List<GeniUrn> shareWithUsers = Collections.emptyList();
    private ExperimentRestoreInformation experimentRestoreInformation;
    private final ReadOnlyObjectWrapper<Slice> slice = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyObjectWrapper<ExperimentState> experimentState = new ReadOnlyObjectWrapper<>();
    private final ObservableList<ExperimentPart> experimentParts = FXCollections.observableArrayList();
    private final List<ExperimentChangeListener> experimentChangeListeners = new ArrayList<>();
    //Hashmap of extras for plugins
    private final ObservableMap<String, Object> extras = FXCollections.observableHashMap();

    private final ObservableMap<DistributeSshKeypair, KeyPair> keypairs = FXCollections.observableHashMap();

    // ESpec (experiment specification) of this experiment, null when it was started from a plain request RSpec
    @Nullable
    private ExperimentSpecification experimentSpecification;
    @Nullable
    private ESpecBundle experimentSpecificationBundle;
    @Nullable
    private ExperimentSpecificationFileManager experimentSpecificationFileManager;
    private final ESpecLogger experimentSpecificationLogger = new ESpecLogger();
    private final LinkTestLogger linkTestLogger = new LinkTestLogger();
    private boolean linkTestRequested;
    @Nullable
    private Duration maxWaitUntilReady;
    @Nullable
    private Duration checkReadyInterval;

    /**
     * Create a new experiment class.
     *
     * @param name              Name of the slice to create
     * @param subAuthName       Name of the subauth
     * @param newRequestRspecSource    New request rspec source
     * @param requestedStartTime    Reqested starting time
     * @param requestedEndTime      Required end time
     * @param userSpecs         List of user<->ssh keys
     * @param requestSla        if sla was requested
     */
    public Experiment(@Nonnull String name,
                      @Nullable String subAuthName,
                      @Nonnull RequestRspecSource newRequestRspecSource,
                      @Nullable Instant requestedStartTime,
                      @Nonnull Instant requestedEndTime,
                      @Nullable List<UserSpec> userSpecs,
                      boolean requestSla
    ) {
        // The JavaFX property notifies only when the new state differs from the old one, so
        // setting the same state twice produces one callback. No ExperimentChangeListener can be
        // registered before the constructor returns, so the initial state reaches none of them.
        experimentState.addListener((observable, oldValue, newValue) ->
                experimentChangeListeners.forEach(ecl -> ecl.onExperimentStateChange(newValue)));

        experimentParts.addListener((ListChangeListener<? super ExperimentPart>) c -> {
            while (c.next()) {
                // Parts may only be added. A removal or replacement through getParts() trips this
                // assertion when assertions are on. With assertions off it goes unreported to the
                // change listeners.
                assert c.wasAdded() : "ExperimentParts should only be added!";
                for (ExperimentPart part : c.getAddedSubList()) {
                    experimentChangeListeners.forEach(ecl -> ecl.onExperimentPartAdded(part));
                }
            }
        });

        // These are only assertions. With assertions disabled, a null end time still fails with
        // NullPointerException at truncation, but a null name or request source is stored.
        assert (name != null);
        assert (newRequestRspecSource != null);
        assert (requestedEndTime != null);
        this.name = name;
        this.subAuthName = subAuthName;
        this.userSpecs = userSpecs;
        this.requestSla = requestSla;
        // Times are cut to whole seconds, so 12:00:00.750Z becomes 12:00:00Z. A null start time
        // stays null.
        this.requestedStartTime = requestedStartTime!=null?requestedStartTime.truncatedTo(ChronoUnit.SECONDS):null;
        this.requestedEndTime = requestedEndTime.truncatedTo(ChronoUnit.SECONDS);
        this.newRequestRspecSource = newRequestRspecSource;
        this.existingRequestRspecSource = null;
        experimentState.setValue(ExperimentState.PENDING);
    }

    /**
     * New experiment from a request RSpec, also saying whether the links must be tested once it is ready.
     * shareWithUsers: users the slice is shared with (may be empty).
     */
    public Experiment(@Nonnull String name,
                      @Nullable String subAuthName,
                      @Nonnull List<GeniUrn> shareWithUsers,
                      @Nonnull RequestRspecSource newRequestRspecSource,
                      @Nullable Instant requestedStartTime,
                      @Nonnull Instant requestedEndTime,
                      @Nullable List<UserSpec> userSpecs,
                      boolean requestSla,
                      boolean linkTestRequested) {
        this(name, subAuthName, newRequestRspecSource, requestedStartTime, requestedEndTime, userSpecs, requestSla);
        this.shareWithUsers = shareWithUsers;
        this.linkTestRequested = linkTestRequested;
    }

    /**
     * New experiment described by an ESpec bundle: the ESpec is read from the bundle and its (first) RSpec is the
     * request.
     */
    public Experiment(@Nonnull String name,
                      @Nullable String subAuthName,
                      @Nonnull ESpecBundle eSpecBundle,
                      @Nullable Instant requestedStartTime,
                      @Nonnull Instant requestedEndTime,
                      @Nullable List<UserSpec> userSpecs,
                      boolean requestSla) {
        this(name, subAuthName, Collections.emptyList(), eSpecBundle, requestedStartTime, requestedEndTime, userSpecs, requestSla, null, null, false);
    }

    public Experiment(@Nonnull String name,
                      @Nullable String subAuthName,
                      @Nonnull List<GeniUrn> shareWithUsers,
                      @Nonnull ESpecBundle eSpecBundle,
                      @Nullable Instant requestedStartTime,
                      @Nonnull Instant requestedEndTime,
                      @Nullable List<UserSpec> userSpecs,
                      boolean requestSla,
                      @Nullable RSpecGeneratorFactory rSpecGeneratorFactory,
                      @Nullable GitAuthPreferences gitAuthPreferences,
                      boolean linkTestRequested) {
        this(name, subAuthName, readESpecRequest(eSpecBundle, rSpecGeneratorFactory, gitAuthPreferences), requestedStartTime, requestedEndTime, userSpecs, requestSla);
        this.shareWithUsers = shareWithUsers;
        this.linkTestRequested = linkTestRequested;
        resetExperimentSpecification(parseESpec(eSpecBundle), eSpecBundle, rSpecGeneratorFactory, gitAuthPreferences);
        // the ESpec's files are fetched while the resources are made
        experimentSpecificationFileManager.fetchAll();
    }

    private static ExperimentSpecification parseESpec(ESpecBundle eSpecBundle) {
        try {
            return new ExperimentSpecificationParser().parse(eSpecBundle.getExperimentSpecificationYml());
        } catch (IOException | ExperimentSpecificationParser.ExperimentSpecificationParseException e) {
            throw new IllegalArgumentException("Could not read the ESpec of the bundle: " + e.getMessage(), e);
        }
    }

    /** Fetches the first RSpec named in the bundle's ESpec: it is the request of the experiment. */
    private static RequestRspecSource readESpecRequest(ESpecBundle eSpecBundle, RSpecGeneratorFactory rSpecGeneratorFactory, GitAuthPreferences gitAuthPreferences) {
        ExperimentSpecification spec = parseESpec(eSpecBundle);
        if (spec.getRspecs().isEmpty())
            throw new IllegalArgumentException("The ESpec names no RSpec");
        // The file manager fetches only uploads/executes (and only after fetchAll), never RSpecs: fetch it directly.
        byte[] rspec;
        try {
            rspec = new FileFetcher(spec.getRspecs().get(0).getSource(), eSpecBundle, rSpecGeneratorFactory, gitAuthPreferences).fetchBytes();
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read the RSpec " + spec.getRspecs().get(0).getSource() + " of the ESpec: " + e.getMessage(), e);
        }
        return new RequestRspecSource(new String(rspec, StandardCharsets.UTF_8), ModelRspecType.FX);
    }

    /**
     * Restore an experiment instance from an existing slice
     * @param slice the existing slice
     * @param newRequestRspecSource a new request rspec source
     * @param requestedStartTime reqested starting time
     * @param requestedEndTime required endtime
     * @param userSpecs list of user<->sshkey
     * @param existingRequestRspecSource previously slice request to be restored
     * @param requestSla if sla is requested
     */
    public Experiment(@Nonnull Slice slice,
                      @Nonnull RequestRspecSource newRequestRspecSource,
                      @Nullable Instant requestedStartTime,
                      @Nonnull Instant requestedEndTime,
                      @Nullable List<UserSpec> userSpecs,
                      @Nullable RequestRspecSource existingRequestRspecSource,
                      boolean requestSla
    ) {
        experimentState.addListener((observable, oldValue, newValue) ->
                experimentChangeListeners.forEach(ecl -> ecl.onExperimentStateChange(newValue)));

        experimentParts.addListener((ListChangeListener<? super ExperimentPart>) c -> {
            while (c.next()) {
                assert c.wasAdded() : "ExperimentParts should only be added!";
                for (ExperimentPart part : c.getAddedSubList()) {
                    experimentChangeListeners.forEach(ecl -> ecl.onExperimentPartAdded(part));
                }
            }
        });
        this.requestSla = requestSla;
        this.name = slice.getName();
        this.subAuthName = slice.getSubAuthorityName();
        this.requestedStartTime = requestedStartTime!=null?requestedStartTime.truncatedTo(ChronoUnit.SECONDS):null;
        this.requestedEndTime = requestedEndTime.truncatedTo(ChronoUnit.SECONDS);
        this.newRequestRspecSource = newRequestRspecSource;
        this.existingRequestRspecSource = existingRequestRspecSource;
        this.userSpecs = userSpecs;
        experimentState.setValue(ExperimentState.RESTORING);
        // Registered last, after every field is set, because bindToExperiment receives this
        // instance.
        registerSlice(slice);
    }

    /**
     * Restore Experiment instance from an existing slice, without a new request.
     * @param slice The existing slice
     * @param requestedStartTime Requested start time
     */
    public Experiment(@Nonnull Slice slice, @Nullable Instant requestedStartTime) {
        experimentState.addListener((observable, oldValue, newValue) ->
                experimentChangeListeners.forEach(ecl -> ecl.onExperimentStateChange(newValue)));
        experimentParts.addListener((ListChangeListener<ExperimentPart>) c -> {
            while (c.next()) {
                assert c.wasAdded() : "ExperimentParts should only be added!";
                for (ExperimentPart part : c.getAddedSubList()) {
                    experimentChangeListeners.forEach(ecl -> ecl.onExperimentPartAdded(part));
                }
            }
        });
        this.name = slice.getName();
        this.subAuthName = slice.getSubAuthorityName();
        this.newRequestRspecSource = null;
        RequestRspecSource existingRequestRspecSource = slice.getRequestRspec();
        // A slice with neither a request nor a manifest leaves the existing request source null.
        if (existingRequestRspecSource==null && slice.getManifestRspec()!=null) // if there is no request, use the manifest
            existingRequestRspecSource = new RequestRspecSource(slice.getManifestRspec().getStringRspec(), ModelRspecType.FX);

        this.existingRequestRspecSource = existingRequestRspecSource;
        // The start time is stored as given here, without the whole-second truncation the other
        // constructors apply.
        this.requestedStartTime = requestedStartTime;
        // A restore without a new request has no end time, no user specs and no SLA request.
        this.requestedEndTime = null;
        this.userSpecs = null;
        this.requestSla = false;

        // Unlike the other restoring constructor, the state is still null when bindToExperiment
        // runs here. It becomes RESTORING only on the next line.
        registerSlice(slice);
        experimentState.set(ExperimentState.RESTORING);
    }

    public void registerSlice(Slice slice) {
        // The slice can be set only once. The already-set check runs before the null check, so a
        // second call with null throws IllegalStateException.
        if (this.slice.get() != null) {
            throw new IllegalStateException("Slice is already set in Experiment");
        }
        if (slice == null) {
            throw new IllegalArgumentException("Slice is null");
        }
        // The restore information is keyed by the slice URN, so a slice without one cannot be
        // registered.
        if (slice.getUrn()==null) {
            throw new IllegalArgumentException("Slice has no URN");
        }
        this.slice.setValue(slice);
        experimentRestoreInformation = new ExperimentRestoreInformation(slice.getUrn());
        experimentRestoreInformation.bindToExperiment(this);
    }

    /**
     * Add a listener to this experiment
     * @param experimentChangeListener   listener to add
     */
    public void addExperimentChangeListener(ExperimentChangeListener experimentChangeListener) {
        // Duplicates are caught only by this assertion. With assertions off, a listener added
        // twice receives every event twice.
        assert (!experimentChangeListeners.contains(experimentChangeListener));
        experimentChangeListeners.add(experimentChangeListener);
    }

    /**
     * Remove a listener from this experiment
     * @param experimentChangeListener  listener to remove
     */
    public void removeExperimentChangeListener(ExperimentChangeListener experimentChangeListener) {
        assert (experimentChangeListeners.contains(experimentChangeListener));
        // List.remove drops only the first occurrence of the listener.
        experimentChangeListeners.remove(experimentChangeListener);
    }

    /**
     * @return  name of the slice
     */
    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * Get the userSpecs to add on the nodes
     *
     * @return      List of user to ssh keys mapping
     */
    @Nullable
    public List<UserSpec> getUserSpecs() {
        return userSpecs;
    }

    /**
     * True if an SLA was requested for this slice
     *
     * @return true if sla was requested
     */
    public boolean isRequestSla() {
        return requestSla;
    }

    /**
     * @return users the slice is shared with (may be empty)
     */
    @Nonnull
    public List<GeniUrn> getShareWithUsers() {
        return shareWithUsers;
    }

    /**
     * Get requested end time of resources
     *
     * @return  Requested end time
     */
    @Nullable
    public Instant getRequestedEndTime() {
        return requestedEndTime;
    }

    /**
     * Get requested start time of resources
     *
     * @return requested start time
     */
    @Nullable
    public Instant getRequestedStartTime() {
        return requestedStartTime;
    }

    /**
     * @return Get the new request rspec source
     */
    @Nullable
    public RequestRspecSource getNewRequestRspecSource() {
        return newRequestRspecSource;
    }

    /**
     * @return  Get the existing slice
     */
    @Nullable
    public Slice getSlice() {
        return slice.get();
    }

    public ReadOnlyObjectProperty<Slice> sliceProperty() {
        return slice.getReadOnlyProperty();
    }

    public ExperimentState getExperimentState() {
        return experimentState.get();
    }

    public ReadOnlyObjectProperty<ExperimentState> experimentStateProperty() {
        return experimentState.getReadOnlyProperty();
    }

    /**
     * @return  subAuthorityName
     */
    @Nullable
    public String getSubAuthName() {
        return subAuthName;
    }

    /**
     * Check if we already made a reservation
     *
     * @return true if a reservation is made
     */
    public boolean isReservationMade() {
        // This returns false when there are no parts, and true as soon as any single part is
        // RESERVED.
        return experimentParts.stream().anyMatch(experimentPart -> experimentPart.getState() == InternalState.RESERVED);
    }

    /**
     * @return experiment restore information
     */
    public ExperimentRestoreInformation getExperimentRestoreInformation() {
        // Null for an experiment made by the first constructor until registerSlice is called.
        return experimentRestoreInformation;
    }

    public void setExperimentState(ExperimentState experimentState) {
        // Listeners are called synchronously on the calling thread, before this method returns.
        LOG.debug("Setting state for experiment {} to {}", name, experimentState);
        this.experimentState.set(experimentState);
    }

    /**
     * get the previous request rspec source of the existing experiment
     *
     * @return existing request rspec source
     */
    @Nullable
    public RequestRspecSource getExistingRequestRspecSource() {
        return existingRequestRspecSource;
    }

    @Nonnull
    public ObservableList<ExperimentPart> getParts(){
        // This is the live list, not a copy. Adding to it directly skips the ownership assertion
        // in addExperimentPart.
        return experimentParts;
    }

    /**
     * add an experiment part
     * @param experimentPart    part belonging to this experiment
     */
    public void addExperimentPart(ExperimentPart experimentPart){
        // A part must already point back to this experiment before it is added.
        assert (experimentPart.getExperiment() == this);
        experimentParts.add(experimentPart);
    }

    /**
     * get the experiment part with auth
     * @param auth      authService
     * @return          experimentParts
     */
    @Nullable
    public SfaExperimentPart getPart(Server auth){
        // The first match in insertion order wins. Because Objects.equals is used, a null auth
        // matches a part whose authority is null.
        return experimentParts.stream()
                .filter(part -> part instanceof SfaExperimentPart && Objects.equals(((SfaExperimentPart) part).getConnectSfaAuthority(), auth))
                .map(SfaExperimentPart.class::cast)
                .findFirst().orElse(null);
    }

    /**
     * get experiment part with sliver
     * @param sliver    Sliver obj
     * @return          Experiment part
     */
    @Nullable
    public ExperimentPart getPart(Sliver sliver){
        // Matching uses the sliver's equals through contains. Parts that are not SfaExperimentPart
        // are never returned.
        return experimentParts.stream()
                .filter(part -> part instanceof SfaExperimentPart && ((SfaExperimentPart) part).getSlivers().contains(sliver))
                .findFirst().orElse(null);
    }

    /**
     * same but gets the ExperimentPart with urn
     * @param sliverUrn     sliverUrn
     * @return              part
     */
    @Nullable
    public ExperimentPart getPart(GeniUrn sliverUrn){
        for(ExperimentPart experimentPart :experimentParts){
            if(experimentPart instanceof SfaExperimentPart ){
                SfaExperimentPart sfaExperimentPart = (SfaExperimentPart) experimentPart;
                for(Sliver sliver : sfaExperimentPart.getSlivers()){
                    // A null sliverUrn matches any sliver whose URN is null.
                    if(Objects.equals(sliver.getUrn(),sliverUrn)) return experimentPart;
                }
            }
        }
        return null;
    }

    @Nullable
    public Slice getSliceOrNull() {
        return slice.get();
    }

    /** The slice, which must be known by now. */
    @Nonnull
    public Slice requireSlice() {
        Slice res = slice.get();
        if (res == null)
            throw new IllegalStateException("Experiment " + name + " has no slice (yet)");
        return res;
    }

    @Nullable
    public GeniUrn getSliceUrn() {
        return slice.get() == null ? null : slice.get().getUrn();
    }

    @Nonnull
    public List<ExperimentPart> getPartsListCopy() {
        return new ArrayList<>(experimentParts);
    }

    @Nonnull
    public Stream<ExperimentPart> getPartsStream() {
        return getPartsListCopy().stream();
    }

    public int getPartsSize() {
        return experimentParts.size();
    }

    @Nonnull
    public ObservableList<ExperimentPart> getPartsObservableList() {
        return experimentParts;
    }

    /** True when one of the SFA parts saw a "not enough free resources" error while allocating. */
    public boolean getAnyPartSawNotEnoughFreeResourcesError() {
        return experimentParts.stream().anyMatch(p -> p instanceof SfaExperimentPart && ((SfaExperimentPart) p).isSawNotEnoughFreeResourcesError());
    }

    /** Where the link test of this experiment reports its results. */
    @Nonnull
    public LinkTestLogger getLinkTestLogger() {
        return linkTestLogger;
    }

    public void addLinkTestListener(@Nonnull LinkTestListener listener) {
        linkTestLogger.addListener(listener);
    }

    public boolean isLinkTestRequested() {
        return linkTestRequested;
    }

    /** Null: wait for the resources to become ready without limit. */
    @Nullable
    public Duration getMaxWaitUntilReady() {
        return maxWaitUntilReady;
    }

    public void setMaxWaitUntilReady(@Nullable Duration maxWaitUntilReady) {
        this.maxWaitUntilReady = maxWaitUntilReady;
    }

    /** Null: the default interval between two status checks. */
    @Nullable
    public Duration getCheckReadyInterval() {
        return checkReadyInterval;
    }

    public void setCheckReadyInterval(@Nullable Duration checkReadyInterval) {
        this.checkReadyInterval = checkReadyInterval;
    }

    @Nullable
    public ExperimentSpecification getExperimentSpecification() {
        return experimentSpecification;
    }

    @Nullable
    public ESpecBundle getExperimentSpecificationBundle() {
        return experimentSpecificationBundle;
    }

    @Nullable
    public ExperimentSpecificationFileManager getExperimentSpecificationFileManager() {
        return experimentSpecificationFileManager;
    }

    @Nonnull
    public ESpecLogger getExperimentSpecificationLogger() {
        return experimentSpecificationLogger;
    }

    public void addESpecLogListener(@Nonnull ESpecLogListener listener) {
        experimentSpecificationLogger.addListener(listener);
    }

    /**
     * Replaces the ESpec of this experiment (e.g. to run another one on the running experiment); its files are
     * fetched by {@link ExperimentSpecificationFileManager#fetchAll()}.
     */
    public void resetExperimentSpecification(@Nonnull ExperimentSpecification experimentSpecification,
                                             @Nonnull ESpecBundle bundle,
                                             @Nullable RSpecGeneratorFactory rSpecGeneratorFactory,
                                             @Nullable GitAuthPreferences gitAuthPreferences) {
        this.experimentSpecification = experimentSpecification;
        this.experimentSpecificationBundle = bundle;
        this.experimentSpecificationFileManager = new ExperimentSpecificationFileManager(experimentSpecification, bundle, experimentSpecificationLogger, rSpecGeneratorFactory, gitAuthPreferences);
    }

    /**
     * As experiment might be distributed with plugins we have a hashmap of "extras" to store key values
     * @return hashmap with extras
     */
    public ObservableMap<String, Object> getExtras() {
        return extras;
    }

    /**
     * Keypairs to inject
     *
     * @return Observable map of keypairs
     */
    public ObservableMap<DistributeSshKeypair, KeyPair> getKeypairs() {
        return keypairs;
    }

}
