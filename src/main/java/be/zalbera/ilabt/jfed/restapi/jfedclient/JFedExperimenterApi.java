/*
 * Declares a client for one user's jFed experimenter work. It exposes the logger, user, testbed
 * information, authority finder and trust store it runs with, and lets callers register debug-data
 * collectors for client API calls. It lists a user's projects and slices, and creates a slice with
 * slivers from either an RSpec string or an ESpec bundle. renewSlice and deleteSlice take no slice
 * identifier, so the slice they act on is state the implementation keeps. Getters for that state
 * are all marked nullable, so callers must handle their absence.
 */
package be.zalbera.ilabt.jfed.restapi.jfedclient;

import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.restapi.debugdata.ClientApiCallDDCollector;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.namespace.QName;

public interface JFedExperimenterApi {
    /**
     * Interface fields are implicitly public static final, so these names are shared constants for
     * every implementation.
     */
    public static final QName Q_BUGREPORT = new QName("bugreport");
    public static final QName Q_CALLS = new QName("calls");
    public static final QName Q_CALL = new QName("call");

    @Nonnull
    Logger getLogger();

    @Nonnull
    GeniUser getUser();

    @Nonnull
    TestbedInfoSource getTestbedInfoSource();

    @Nonnull
    AuthorityFinder getAuthorityFinder();

    @Nonnull
    JFedTrustStore getJFedTrustStore();

    /**
     * remove reports through its boolean whether the collector was registered; add and set both
     * require a non-null collector.
     */
    boolean removeClientApiCallDDCollector(@Nonnull final ClientApiCallDDCollector clientApiCallDDCollector);
    void addClientApiCallDDCollector(@Nonnull final ClientApiCallDDCollector clientApiCallDDCollector);
    void setClientApiCallDDCollector(@Nonnull final ClientApiCallDDCollector clientApiCallDDCollector);

    List<GeniUrn> getProjectsForUser(@Nonnull final GeniUrn user);
    List<GeniUrn> getSlicesForUser(@Nonnull final GeniUrn user);

    /**
     * The nullable expiration lets callers leave the slice expiration unset; the request is given
     * here as RSpec text.
     */
    void createSliceAndSlivers(
            @Nonnull final String project,
            @Nonnull final String sliceName,
            @Nonnull final String requestRspec,
            @Nullable final Instant sliceExpiration
    );

    /**
     * Same operation as the overload above, but the request comes as an ESpec bundle instead of
     * RSpec text.
     */
    void createSliceAndSlivers(
            @Nonnull final String project,
            @Nonnull final String sliceName,
            @Nonnull final ESpecBundle bundle,
            @Nullable final Instant sliceExpiration
    );

    void refreshStatusIfNeeded();

    /**
     * Takes an explicit slice URN, unlike renewSlice and deleteSlice, which carry no slice
     * argument.
     */
    void recoverSlice(@Nonnull final GeniUrn sliceUrn);

    void renewSlice(@Nonnull final Timestamp expire);

    void deleteSlice();


    @Nullable
    String getProject();

    @Nullable
    String getSliceName();

    @Nullable
    GeniUrn getSliceUrn();

    @Nullable
    Timestamp getExpire();

    @Nullable
    String getManifestRspec();

    @Nullable
    Slice getExperimentSlice();

    @Nullable
    StatusDetails getExperimentSliceStatus();

    @Nullable
    Experiment getExperiment();

    @Nullable
    ExperimentState getExperimentState();

    @Nullable
    ExperimentController getExperimentController();


}
