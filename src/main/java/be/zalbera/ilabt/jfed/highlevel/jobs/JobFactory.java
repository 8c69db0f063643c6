/*
 * Builds the job object for each experiment operation: restore, update, start, stop, renew,
 * reboot, sharing, console, disk images and the step-by-step allocate, provision, wait and
 * software-setup flow. Each create method calls get() only on the providers its job constructor
 * takes and hands those objects over with the caller's arguments. The other dependencies come from
 * whatever the injector supplies at that call. Several methods only delegate: the renew variants
 * end in createRenewJob, and software setup goes through createRerunEspecJob. Ten providers arrive
 * through the constructor, while the proxy socket factory provider is injected into a field and is
 * read only by createRerunEspecJob.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.espec.model.ESpecStep;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.WaitForReadyTimeoutHandler;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.util.Collections;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Builds every job type. Each dependency is held as a Provider and fetched with get() at every
 * create call, not once when the factory is built.
 */
@Singleton
public final class JobFactory {
    @Nonnull
    private final Provider<JFedPreferences> jFedPreferences;
    /**
     * Every job constructor called in this class receives an object from this provider and one
     * from ttProvider, so these two are the dependencies common to all jobs.
     */
    @Nonnull
    private final Provider<HighLevelTaskFactory> hltfProvider;
    @Nonnull
    private final Provider<TaskThread> ttProvider;
    @Nonnull
    private final Provider<AuthorityFinder> authorityFinderProvider;
    /**
     * Read only by the two createStartExperimentJob overloads.
     */
    @Nonnull
    private final Provider<TestbedInfoSource> testbedInfoSourceProvider;
    /**
     * Read by the start jobs and by createRerunEspecJob.
     */
    @Nonnull
    private final Provider<AggregateManagerWrapperFactory> aggregateManagerWrapperFactoryProvider;
    /**
     * Read only by createRerunEspecJob, which also serves createSetupSoftwareExperimentJob.
     */
    @Nonnull
    private final Provider<GeniUserProvider> geniUserProviderProvider;
    @Nonnull
    private final Provider<SfaModel> sfaModelProvider;
    /**
     * Given to the jobs that take a job state factory: restore, share and unshare slice, SSH key
     * editing, OS reload, disk image, reboot, start, allocate, provision, wait and software setup.
     */
    @Nonnull
    private final Provider<JobStateFactory> jobStateFactoryProvider;
    /**
     * Given to the restore, update, stop, renew, start, allocate, provision, wait and
     * software-setup jobs.
     */
    @Nonnull
    private final Provider<ExperimentPartControllerManager> epcManagerProvider;
    /**
     * Set by field injection, not by the constructor, so it stays null until the injector fills it
     * after construction. createRerunEspecJob dereferences it and must not run before injection
     * completes.
     */
    @Inject
    private Provider<ProxySocketFactoryProvider> proxySocketFactoryProvider;

    /**
     * Only stores the providers; none is resolved here, and each get() happens later inside the
     * create method that needs it.
     */
    @Inject
    public JobFactory(
            @Nonnull Provider<HighLevelTaskFactory> hltfProvider,
            @Nonnull Provider<JFedPreferences> jFedPreferences,
            @Nonnull Provider<TaskThread> ttProvider,
            @Nonnull Provider<AuthorityFinder> authorityFinderProvider,
            @Nonnull Provider<TestbedInfoSource> testbedInfoSourceProvider,
            @Nonnull Provider<AggregateManagerWrapperFactory> aggregateManagerWrapperFactoryProvider,
            @Nonnull Provider<GeniUserProvider> geniUserProviderProvider,
            @Nonnull Provider<SfaModel> sfaModelProvider,
            @Nonnull Provider<JobStateFactory> jobStateFactoryProvider,
            @Nonnull Provider<ExperimentPartControllerManager> epcManagerProvider) {
        // Parameters arrive in a different order than the fields are declared (hltfProvider
        // first), but each assignment is by name, so the order is harmless.
        this.hltfProvider = hltfProvider;
        this.jFedPreferences = jFedPreferences;
        this.ttProvider = ttProvider;
        this.authorityFinderProvider = authorityFinderProvider;
        this.testbedInfoSourceProvider = testbedInfoSourceProvider;
        this.aggregateManagerWrapperFactoryProvider = aggregateManagerWrapperFactoryProvider;
        this.geniUserProviderProvider = geniUserProviderProvider;
        this.sfaModelProvider = sfaModelProvider;
        this.jobStateFactoryProvider = jobStateFactoryProvider;
        this.epcManagerProvider = epcManagerProvider;
    }

    /**
     * Restore is the only job here that receives the preferences.
     */
    @Nonnull
    public RestoreExperimentJob createRestoreExperimentJob(@Nonnull Experiment experiment) {
        // Besides the preferences, the restore job also gets the authority finder, the job state
        // factory and the part controller manager.
        return new RestoreExperimentJob(experiment,
                jFedPreferences.get(),
                hltfProvider.get(),
                ttProvider.get(),
                authorityFinderProvider.get(),
                jobStateFactoryProvider.get(),
                epcManagerProvider.get());
    }

    @Nonnull
    public UpdateExperimentJob createUpdateExperimentJob(@Nonnull Experiment experiment) {
        // The update job gets the part controller manager but no job state factory or authority
        // finder.
        return new UpdateExperimentJob(experiment, hltfProvider.get(), ttProvider.get(), epcManagerProvider.get());
    }

    /**
     * Stops the experiment without naming parts. The overload below passes an explicit set of
     * parts instead.
     */
    @Nonnull
    public StopExperimentJob createStopExperimentJob(@Nonnull Experiment experiment) {
        return new StopExperimentJob(experiment, hltfProvider.get(), ttProvider.get(), epcManagerProvider.get());
    }

    @Nonnull
    public StopExperimentJob createStopExperimentJob(@Nonnull Experiment experiment, @Nonnull Collection<ExperimentPart> experimentParts) {
        // The caller's collection reference is passed straight through; an empty collection is not
        // redirected to the overload without parts.
        return new StopExperimentJob(experiment, experimentParts, hltfProvider.get(), ttProvider.get(), epcManagerProvider.get());
    }

    /**
     * registerSshKeys is passed to the job unchanged. Sharing with an empty user collection is not
     * rejected here.
     */
    @Nonnull
    public ShareSliceJob createShareSliceJob(@Nonnull Experiment experiment, @Nonnull Collection<GeniUrn> usersToShareWith, boolean registerSshKeys) {
        // Uses the ShareSliceJob constructor with one boolean; createUnshareSliceJob uses the one
        // that takes an extra boolean.
        return new ShareSliceJob(experiment, usersToShareWith, registerSshKeys, hltfProvider.get(), ttProvider.get(), jobStateFactoryProvider.get());
    }

    @Nonnull
    public EditSshKeysJob createEditSshKeysJob(@Nonnull Experiment experiment, @Nonnull List<UserSpec> userspec) {
        return new EditSshKeysJob(experiment, userspec, hltfProvider.get(), ttProvider.get(), jobStateFactoryProvider.get());
    }

    /**
     * Unlike most methods here, this one carries no nullness annotations.
     */
    public ReloadOSJob createReloadOSJob(Experiment experiment, Sliver sliver) {
        return new ReloadOSJob(experiment, sliver, hltfProvider.get(), ttProvider.get(), jobStateFactoryProvider.get());
    }

    public CreateDiskImageJob createCreateDiskImageJob(Experiment experiment, FXRspecNode node, String imageName, boolean global, boolean updatePrepare) {
        // global and updatePrepare are both boolean and follow imageName in that order, so
        // swapping them at a call site would still compile and pass the values to the wrong
        // parameters.
        return new CreateDiskImageJob(experiment, node, imageName, global, updatePrepare, hltfProvider.get(), ttProvider.get(), jobStateFactoryProvider.get());
    }

    public RegisterExperimentJob createRegisterExperimentJob(@Nonnull final Experiment experiment) {
        // Gets only the two common dependencies, as do the console, fetch-keys and timeout-handler
        // jobs.
        return new RegisterExperimentJob(experiment, hltfProvider.get(), ttProvider.get());
    }

    /**
     * Restarts one sliver. The part is looked up from the sliver, and it is checked for being an
     * SfaExperimentPart only after the restart succeeds.
     */
    @Nonnull
    public RebootJob createRebootJob(@Nonnull final Experiment experiment, @Nonnull final Sliver sliver) {
        // The job is built from the experiment and the sliver, unlike the overload below, which
        // starts from a single part.
        return new RebootJob(experiment, sliver, hltfProvider.get(), ttProvider.get(), jobStateFactoryProvider.get());
    }

    /**
     * Restarts the whole slice at the part's authority. The job constructor throws
     * UnsupportedOperationException unless the part is an SfaExperimentPart.
     */
    @Nonnull
    public RebootJob createRebootJob(@Nonnull final ExperimentPart experimentPart) {
        return new RebootJob(experimentPart, hltfProvider.get(), ttProvider.get(), jobStateFactoryProvider.get());
    }

    @Nonnull
    public OpenConsoleJob createOpenConsoleJob(@Nonnull final Experiment experiment, @Nonnull final Sliver sliver) {
        return new OpenConsoleJob(experiment, sliver, hltfProvider.get(), ttProvider.get());
    }

    /**
     * Share and unshare build the same ShareLanJob class. The fourth argument selects the
     * direction: true shares and false unshares.
     */
    @Nonnull
    public ShareLanJob createShareLanJob(@Nonnull final Experiment experiment, @Nonnull final FXRspecLink link, @Nonnull final String sharedLanName) {
        return new ShareLanJob(experiment, link, sharedLanName, true, hltfProvider.get(), ttProvider.get(), authorityFinderProvider.get());
    }

    @Nonnull
    public ShareLanJob createUnshareLanJob(@Nonnull final Experiment experiment, @Nonnull final FXRspecLink link, @Nonnull final String sharedLanName) {
        return new ShareLanJob(experiment, link, sharedLanName, false, hltfProvider.get(), ttProvider.get(), authorityFinderProvider.get());
    }

    @Nonnull
    public FetchSliceMemberSshKeysJob createFetchSliceMemberSshKeysJob(Experiment experiment) {
        // No job state factory is passed, so this job gets only the common pair besides the
        // experiment.
        return new FetchSliceMemberSshKeysJob(experiment, hltfProvider.get(), ttProvider.get());
    }

    /**
     * Renews without naming parts. The overload below limits renewal to partsToRenew.
     */
    @Nonnull
    public RenewJob createRenewJob(@Nonnull Experiment experiment, @Nonnull Instant newExpirationTime) {
        return new RenewJob(experiment, newExpirationTime, hltfProvider.get(), ttProvider.get(), epcManagerProvider.get());
    }

    @Nonnull
    public RenewJob createRenewJob(@Nonnull Experiment experiment, @Nonnull Instant newExpirationTime, @Nonnull final Collection<ExperimentPart> partsToRenew) {
        // createRenewSliceJob reaches this overload with an empty partsToRenew list.
        return new RenewJob(experiment, newExpirationTime, partsToRenew, hltfProvider.get(), ttProvider.get(), epcManagerProvider.get());
    }

    /**
     * noWaitUntilReady is passed through as given.
     */
    @Nonnull
    public StartExperimentJob createStartExperimentJob(@Nonnull Experiment experiment, @Nonnull Server scsServer, boolean noWaitUntilReady) {
        // noWaitUntilReady comes after all seven dependencies, which include the testbed info
        // source that only the start jobs receive.
        return new StartExperimentJob(experiment, scsServer,
                hltfProvider.get(), ttProvider.get(), jobStateFactoryProvider.get(),
                testbedInfoSourceProvider.get(), authorityFinderProvider.get(), aggregateManagerWrapperFactoryProvider.get(), epcManagerProvider.get(), noWaitUntilReady);
    }

    /**
     * Leaves noWaitUntilReady to the StartExperimentJob constructor that does not take it.
     */
    @Nonnull
    public StartExperimentJob createStartExperimentJob(@Nonnull Experiment experiment, @Nonnull Server scsServer) {
        return new StartExperimentJob(experiment, scsServer,
                hltfProvider.get(), ttProvider.get(), jobStateFactoryProvider.get(),
                testbedInfoSourceProvider.get(), authorityFinderProvider.get(), aggregateManagerWrapperFactoryProvider.get(), epcManagerProvider.get());
    }

    // The jobs of the step by step experiment flow (ExperimentControllerImpl).

    @Nonnull
    public AllocateExperimentJob createAllocateExperimentJob(@Nonnull Experiment experiment, Server scsServer) {
        // scsServer carries no @Nonnull here, unlike the start methods; the allocate job also
        // receives the authority finder and the part controller manager.
        return new AllocateExperimentJob(experiment, scsServer, hltfProvider.get(), ttProvider.get(), jobStateFactoryProvider.get(),
                authorityFinderProvider.get(), epcManagerProvider.get());
    }

    @Nonnull
    public ProvisionExperimentJob createProvisionExperimentJob(@Nonnull Experiment experiment) {
        return new ProvisionExperimentJob(experiment, hltfProvider.get(), ttProvider.get(), jobStateFactoryProvider.get(), epcManagerProvider.get());
    }

    @Nonnull
    public WaitForOpStatusExperimentJob createWaitForReadyExperimentJob(@Nonnull Experiment experiment) {
        // The method is named for waiting until ready, but it builds a
        // WaitForOpStatusExperimentJob with the same dependencies as the provision job.
        return new WaitForOpStatusExperimentJob(experiment, hltfProvider.get(), ttProvider.get(), jobStateFactoryProvider.get(), epcManagerProvider.get());
    }

    @Nonnull
    public SetupSoftwareExperimentJob createSetupSoftwareExperimentJob(@Nonnull Experiment experiment) {
        // Passes null for both the start and stop positions, so a plain setup and a rerun build
        // the same job class with the same dependencies.
        return createRerunEspecJob(experiment, null, null);
    }

    @Nonnull
    public SetupSoftwareExperimentJob createRerunEspecJob(@Nonnull Experiment experiment, ESpecStep startPosition, ESpecStep stopPosition) {
        // Only this job receives the proxy socket factory and the GENI user provider.
        // startPosition and stopPosition carry no annotation and may be null, as the delegating
        // setup method shows.
        return new SetupSoftwareExperimentJob(experiment, hltfProvider.get(), ttProvider.get(), jobStateFactoryProvider.get(),
                aggregateManagerWrapperFactoryProvider.get(), epcManagerProvider.get(), proxySocketFactoryProvider.get(),
                geniUserProviderProvider.get(), startPosition, stopPosition);
    }

    /** Renews only the slice (at the slice authority), not the resources of its parts. */
    @Nonnull
    public Job<ExperimentTaskStatus> createRenewSliceJob(@Nonnull Experiment experiment, @Nonnull Instant newExpirationTime) {
        // Example: a call with expiration time T builds a RenewJob for T whose parts list is
        // empty.
        return createRenewJob(experiment, newExpirationTime, Collections.emptyList());
    }

    @Nonnull
    public Job<ExperimentTaskStatus> createRenewExperimentJob(@Nonnull Experiment experiment, @Nonnull Instant newExpirationTime) {
        // Builds the same RenewJob as createRenewJob but returns it typed as
        // Job<ExperimentTaskStatus>, so callers see only the Job interface.
        return createRenewJob(experiment, newExpirationTime);
    }

    @Nonnull
    public Job<ExperimentTaskStatus> createRenewExperimentJob(@Nonnull Experiment experiment, @Nonnull Instant newExpirationTime, @Nonnull Collection<ExperimentPart> parts) {
        // parts is forwarded unchanged; passing an empty collection gives the same job that
        // createRenewSliceJob builds.
        return createRenewJob(experiment, newExpirationTime, parts);
    }

    @Nonnull
    public WaitForReadyTimeoutHandlerJob createWaitForReadyTimeoutHandlerJob(@Nonnull Experiment experiment, @Nonnull WaitForReadyTimeoutHandler handler) {
        // Besides the handler, only the common pair is passed.
        return new WaitForReadyTimeoutHandlerJob(experiment, handler, hltfProvider.get(), ttProvider.get());
    }

    @Nonnull
    public ShareSliceJob createUnshareSliceJob(@Nonnull Experiment experiment, @Nonnull Collection<GeniUrn> users, boolean unregisterSshKeys) {
        // Builds the same ShareSliceJob class as createShareSliceJob, but with the constructor
        // that takes one more boolean, given false after unregisterSshKeys.
        return new ShareSliceJob(experiment, users, unregisterSshKeys, false, hltfProvider.get(), ttProvider.get(), jobStateFactoryProvider.get());
    }
}
