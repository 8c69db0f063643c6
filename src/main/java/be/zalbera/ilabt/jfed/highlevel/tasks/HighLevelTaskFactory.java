/*
 * Injected singleton that builds each high-level task. It hands each task the collaborators it
 * needs and itself, so tasks can ask it for the tasks they depend on. Tasks that others depend on
 * are cached: per slice URN or per project name in concurrent maps, or as single instances created
 * lazily in synchronized getters. The other builders create a new task on every call and do not
 * submit it. Callers run tasks through submitTask or scheduleTask, which pass them to the shared
 * TaskThread. resolveUserAndSlices alone submits its task itself.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskFinishedCallback;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.highlevel.util.SliceRegistryUtil;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityInfo;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Makes the high-level tasks. Tasks that others depend on (user credential, slice credentials) are made once and
 * shared, so they only run again when {@link Task#newExecutionNeeded()} says so.
 */
@Singleton
public class HighLevelTaskFactory {
    /**
     * Collaborators held as Provider are fetched with get() each time a task is built, so each new
     * task gets what the injector supplies at that moment.
     */
    private final Provider<UserAndSliceApiWrapper> userAndSliceApiWrapperProvider;
    private final GeniUserProvider geniUserProvider;
    private final SfaModel sfaModel;
    private final JavaFXLogger logger;
    private final AggregateManagerWrapperFactory amFactory;
    private final TaskThread taskThread;
    /**
     * One slice credential task per slice URN, shared by every task of that slice through
     * getSliceCredential. No entry of this or the other maps is removed in this class.
     */
    private final Map<GeniUrn, SliceCredentialTask> sliceCredentialTasks = new ConcurrentHashMap<>();
    private final Map<String, ProjectMemberSshKeysTask> projectMemberSshKeysTasks = new ConcurrentHashMap<>();
    private final Provider<JFedConnectionProvider> connectionProvider;
    private final Provider<JFedPreferences> preferences;
    private final Provider<TestbedInfoSource> testbedInfoSource;
    private final Provider<SliceRegistryUtil> sliceRegistryUtil;
    /**
     * These three singletons are read and written only inside synchronized getters, which is why
     * they need neither volatile nor a concurrent map.
     */
    private UserCredentialTask userCredentialTask;
    private UserSshKeysTask userSshKeysTask;
    private final Map<GeniUrn, SliceMembersSshKeysTask> sliceMembersSshKeysTasks = new ConcurrentHashMap<>();
    private final Map<GeniUrn, AggregatesForSliceTask> aggregatesForSliceTasks = new ConcurrentHashMap<>();
    private UserAuthorityGetVersionTask userAuthorityGetVersionTask;

    @Inject
    public HighLevelTaskFactory(Provider<UserAndSliceApiWrapper> userAndSliceApiWrapperProvider, GeniUserProvider geniUserProvider,
                                SfaModel sfaModel, JavaFXLogger logger, AggregateManagerWrapperFactory amFactory, TaskThread taskThread,
                                Provider<JFedConnectionProvider> connectionProvider, Provider<JFedPreferences> preferences,
                                Provider<TestbedInfoSource> testbedInfoSource, Provider<SliceRegistryUtil> sliceRegistryUtil) {
        this.testbedInfoSource = testbedInfoSource;
        this.sliceRegistryUtil = sliceRegistryUtil;
        this.connectionProvider = connectionProvider;
        this.preferences = preferences;
        this.userAndSliceApiWrapperProvider = userAndSliceApiWrapperProvider;
        this.geniUserProvider = geniUserProvider;
        this.sfaModel = sfaModel;
        this.logger = logger;
        this.amFactory = amFactory;
        this.taskThread = taskThread;
    }

    private UserAndSliceApiWrapper usa() {
        return userAndSliceApiWrapperProvider.get();
    }

    /**
     * synchronized, so concurrent first calls still create only one instance. Tasks that need a
     * user credential return this instance from initDependsOn.
     */
    public synchronized UserCredentialTask getUserCredential() {
        if (userCredentialTask == null)
            userCredentialTask = new UserCredentialTask(usa(), logger);
        return userCredentialTask;
    }

    /** One shared task: once it has run, the user authority's version is known. */
    public synchronized UserAuthorityGetVersionTask getUserAuthorityGetVersionTask() {
        if (userAuthorityGetVersionTask == null)
            userAuthorityGetVersionTask = new UserAuthorityGetVersionTask(usa(), logger);
        return userAuthorityGetVersionTask;
    }

    /** One shared task per project, so the members' keys are fetched once. */
    public ProjectMemberSshKeysTask getProjectMembersSSHKeys(@Nonnull String project) {
        // computeIfAbsent builds at most one task per project name, even under concurrent calls.
        // The connection provider and preferences are fetched when the task is built and then stay
        // fixed in it.
        return projectMemberSshKeysTasks.computeIfAbsent(project, p -> new ProjectMemberSshKeysTask(p, usa(), geniUserProvider,
                connectionProvider.get(), preferences.get(), sfaModel, logger, this));
    }

    public Task getSliceCredential(@Nonnull Slice slice) {
        // Keyed by URN, so two Slice objects with the same URN share one credential task, built
        // with the Slice passed first.
        return sliceCredentialTasks.computeIfAbsent(slice.getUrn(), u -> new SliceCredentialTask(slice, usa(), logger, this));
    }

    public ListSlicesTask listSlices() {
        return new ListSlicesTask(usa(), geniUserProvider, sfaModel, logger, this);
    }

    public CreateSliceTask createSlice(@Nonnull String sliceName, @Nullable String subAuthority, @Nullable Instant expirationDate) {
        // Delegates with an empty share list.
        return createSlice(sliceName, subAuthority, Collections.emptyList(), expirationDate);
    }

    public CreateSliceTask createSlice(@Nonnull String sliceName, @Nullable String subAuthority, @Nonnull List<GeniUrn> shareWith, @Nullable Instant expirationDate) {
        return new CreateSliceTask(sliceName, subAuthority, shareWith, expirationDate, usa(), logger, sfaModel, this);
    }

    /** One shared task per slice, so callers can wait on the lookup that is running. */
    public AggregatesForSliceTask getAggregatesForSlice(@Nonnull Slice slice) {
        // Keyed by slice URN like the slice credentials, so the first Slice passed for a URN is
        // the one the task keeps.
        return aggregatesForSliceTasks.computeIfAbsent(slice.getUrn(), u -> new AggregatesForSliceTask(slice, usa(), logger, this));
    }

    /** Submits (and returns) the task that finds the user's slices and queues the aggregate lookup of each. */
    public ResolveUserAndSlicesTask resolveUserAndSlices() {
        // The execution returned by the task thread is dropped; callers only get the task.
        ResolveUserAndSlicesTask task = new ResolveUserAndSlicesTask(usa(), geniUserProvider, sfaModel, logger, this);
        taskThread.addTask(task);
        return task;
    }

    public StatusTask status(@Nonnull Slice slice, @Nonnull Server server) {
        return new StatusTask(server, slice, amFactory, this);
    }

    public SliceManifestForAuthorityTask getSliceManifest(@Nonnull Slice slice, @Nonnull Server server) {
        return new SliceManifestForAuthorityTask(slice, server, amFactory, this);
    }

    /**
     * The model is passed in so a successful delete can be logged in it.
     */
    public DeleteSliversAtAuthorityTask deleteSliversAtAuthority(@Nonnull Slice slice, @Nonnull Server server) {
        return new DeleteSliversAtAuthorityTask(slice, server, amFactory, sfaModel, this);
    }

    public CreateImageTask createImage(@Nonnull Slice slice, @Nonnull GeniUrn sliverUrn, @Nonnull String imageName, boolean global, boolean updatePrepare) {
        return new CreateImageTask(slice, sliverUrn, imageName, global, updatePrepare, amFactory, this);
    }

    /** Asks the status again and again until all resources at the authority are ready or one failed. */
    public GetStatusUntilReadyOrFailTask getStatusUntilReadyOrFail(@Nonnull SfaAuthority authority, @Nonnull Slice slice) {
        // Uses the public constructor, so the first wait is 5 s and the time limit one hour.
        return new GetStatusUntilReadyOrFailTask(authority, slice, amFactory, this);
    }

    public ListSliceResourcesTask listSliceResources(@Nonnull Slice slice, @Nonnull Server server) {
        return new ListSliceResourcesTask(slice, server, amFactory, this);
    }

    public ListSliceResourcesTask listSliceResources(@Nonnull Slice slice, @Nonnull SfaAuthority authority) {
        // The SfaAuthority and AuthorityInfo overloads resolve to the authority's server and build
        // the same task class.
        return listSliceResources(slice, authority.getServer());
    }

    public RestartTask restartSliver(@Nonnull Sliver sliver) {
        // A one-element URN list addresses just this sliver, with slice and server taken from the
        // sliver itself. restartSlice passes an empty list for all slivers at the server.
        return new RestartTask(sliver.getSlice(), sliver.getServer(), Collections.singletonList(sliver.getUrn()), amFactory, this);
    }

    /** Restarts all slivers of the slice at the server. */
    public RestartTask restartSlice(@Nonnull Slice slice, @Nonnull Server server) {
        return new RestartTask(slice, server, Collections.emptyList(), amFactory, this);
    }

    public RestartTask restart(@Nonnull Slice slice, @Nonnull GeniUrn sliverUrn, @Nonnull Server server) {
        return new RestartTask(slice, server, Collections.singletonList(sliverUrn), amFactory, this);
    }

    public ReloadOSTask reloadOS(@Nonnull Sliver sliver) {
        return new ReloadOSTask(sliver.getSlice(), sliver.getServer(), Collections.singletonList(sliver.getUrn()), amFactory, this);
    }

    /** Reloads the OS of all slivers of the slice at the server. */
    public ReloadOSTask reloadOS(@Nonnull Slice slice, @Nonnull Server server) {
        return new ReloadOSTask(slice, server, Collections.emptyList(), amFactory, this);
    }

    public ReloadOSTask reloadOS(@Nonnull Slice slice, @Nonnull GeniUrn sliverUrn, @Nonnull Server server) {
        return new ReloadOSTask(slice, server, Collections.singletonList(sliverUrn), amFactory, this);
    }

    public ShareLanTask getShareLanTask(@Nonnull Slice slice, @Nonnull Server server, @Nonnull String linkClientId, @Nonnull String sharedLanName) {
        return new ShareLanTask(slice, server, linkClientId, sharedLanName, amFactory, this);
    }

    public ShareLanTask getUnshareLanTask(@Nonnull Slice slice, @Nonnull Server server, @Nonnull String linkClientId, @Nonnull String sharedLanName) {
        // The extra false argument selects the unshare form. getShareLanTask uses the constructor
        // without it.
        return new ShareLanTask(false, slice, server, linkClientId, sharedLanName, amFactory, this);
    }

    public OpenConsoleTask openConsole(@Nonnull Sliver sliver) {
        return new OpenConsoleTask(sliver, amFactory, this);
    }

    public EditSshKeysTask getEditSshKeysTask(@Nonnull Slice slice, @Nonnull Server server, @Nonnull List<UserSpec> userSpecs) {
        return new EditSshKeysTask(slice, server, userSpecs, amFactory, this);
    }

    public EditSshKeysTask getEditSshKeysTask(@Nonnull Slice slice, @Nonnull SfaAuthority authority, @Nonnull List<UserSpec> userSpecs) {
        return getEditSshKeysTask(slice, authority.getServer(), userSpecs);
    }

    public RenewSliversTask renewSlivers(@Nonnull Slice slice, @Nonnull Server server, @Nonnull Instant expirationTime) {
        return new RenewSliversTask(slice, server, expirationTime, amFactory, this);
    }

    public ProvisionSliverTask provisionSliver(@Nonnull Slice slice, @Nonnull Instant endTime, @Nonnull Server server, @Nonnull List<UserSpec> userSpecs) {
        return new ProvisionSliverTask(slice, endTime, server, userSpecs, amFactory, sfaModel, this);
    }

    public DeleteSliversAtAuthorityTask deleteSliversAtAuthority(@Nonnull Slice slice, @Nonnull SfaAuthority authority) {
        return deleteSliversAtAuthority(slice, authority.getServer());
    }

    public GetAdvertisementTask getAvailableAdvertisement(@Nonnull Server server) {
        // true asks only for available resources; getAllAdvertisement passes false for all of
        // them.
        return new GetAdvertisementTask(server, true, amFactory, usa(), this);
    }

    public GetAdvertisementTask getAllAdvertisement(@Nonnull Server server) {
        return new GetAdvertisementTask(server, false, amFactory, usa(), this);
    }

    public ListSubAuthoritiesTask listSubAuthorities() {
        return new ListSubAuthoritiesTask(usa(), geniUserProvider, sfaModel, logger, this);
    }

    public ListSubAuthorityMembersTask listSubAuthorityMembers(@Nonnull String subAuthorityName) {
        return new ListSubAuthorityMembersTask(subAuthorityName, usa(), sfaModel, logger, this);
    }

    public ListSliceMembersTask listSliceMembers(@Nonnull Slice slice) {
        return new ListSliceMembersTask(slice, usa(), logger, this);
    }

    /** Recovers an existing slice (see {@link RecoverSliceTask}); run it outside the task thread. */
    public RecoverSliceTask createRecoverSliceTask(@Nonnull GeniUrn sliceUrn, @Nonnull RecoverSliceTask.RecoverSliceTaskInteraction interaction) {
        // Unlike the other builders, the recovery task is given the task thread and the testbed
        // info source rather than the user/slice API wrapper.
        return new RecoverSliceTask(sliceUrn, interaction, this, taskThread, sfaModel, testbedInfoSource.get());
    }

    public ListDiskImagesTask listDiskImages(@Nonnull Server server) {
        return new ListDiskImagesTask(server, amFactory, usa(), geniUserProvider, this);
    }

    public ListDiskImagesTask listDiskImages(@Nonnull SfaAuthority authority) {
        return listDiskImages(authority.getServer());
    }

    public DeleteImageTask deleteImage(@Nonnull SfaAuthority authority, @Nonnull GeniUrn imageUrn) {
        return new DeleteImageTask(authority.getServer(), imageUrn, amFactory, usa(), this);
    }

    /** One shared task per slice, so the members' keys are fetched once. */
    public SliceMembersSshKeysTask getSliceMembersSSHKeys(@Nonnull Slice slice) {
        // Per slice URN like the other slice caches, so the Slice passed first is the one the task
        // keeps.
        return sliceMembersSshKeysTasks.computeIfAbsent(slice.getUrn(), u -> new SliceMembersSshKeysTask(slice, usa(), sfaModel, logger, this));
    }

    /** One shared task: the logged in user's SSH keys at the member authority. */
    public synchronized UserSshKeysTask getUserSSHKeys() {
        if (userSshKeysTask == null)
            userSshKeysTask = new UserSshKeysTask(usa(), geniUserProvider, sfaModel, logger, this);
        return userSshKeysTask;
    }

    public RenewSliceTask renewSlice(@Nonnull Slice slice, @Nonnull Instant expirationDate, boolean onlyExtend) {
        return new RenewSliceTask(slice, expirationDate, onlyExtend, usa(), logger, this);
    }

    public RequestSlaUuidTask requestSlaUuid() {
        // The SLA and reputation tasks are not given this factory. They get the testbed info
        // source, connection provider and preferences fetched at build time.
        return new RequestSlaUuidTask(testbedInfoSource.get(), connectionProvider.get(), geniUserProvider, logger, preferences.get());
    }

    public RegisterSliversToSlaCollectorTask registerSliversToSLACollector(@Nullable String slaUuid, @Nonnull Slice slice, @Nonnull SfaAuthority authority,
                                                                           @Nonnull List<GeniUrn> sliverUrns) {
        return new RegisterSliversToSlaCollectorTask(slaUuid, slice, authority, sliverUrns, testbedInfoSource.get(), connectionProvider.get(),
                geniUserProvider, logger, preferences.get());
    }

    /** The Allocate half of allocate + provision at one server (the request of the slice, or the overriding one). */
    public AllocateSliverTask allocateSliver(@Nonnull Slice slice, @Nullable Instant startTime, @Nonnull Instant endTime, @Nonnull List<UserSpec> userSpecs,
                                             @Nonnull Server server, @Nullable RequestRspecSource overridingRequestRspecSource) {
        // The slice registry util is fetched from its provider each time an allocate task is
        // built.
        return new AllocateSliverTask(slice, startTime, endTime, userSpecs, server, overridingRequestRspecSource, amFactory, sliceRegistryUtil.get(), sfaModel, this);
    }

    public AllocateSliverTask allocateSliver(@Nonnull Slice slice, @Nonnull Instant endTime, @Nonnull AuthorityInfo authorityInfo) {
        // Overload with no start time, no user specs and no overriding request, at the authority's
        // server.
        return allocateSliver(slice, null, endTime, Collections.emptyList(), authorityInfo.getSfaAuthority().getServer(), null);
    }

    public CreateSliverTask createSliver(@Nonnull Slice slice, @Nonnull Instant endTime, @Nonnull AuthorityInfo authorityInfo, @Nonnull List<UserSpec> userSpecs) {
        return new CreateSliverTask(slice, endTime, authorityInfo.getSfaAuthority().getServer(), userSpecs, amFactory, sfaModel, this);
    }

    public ProvisionSliverTask provisionSliver(@Nonnull Slice slice, @Nonnull Instant endTime, @Nonnull AuthorityInfo authorityInfo, @Nonnull List<UserSpec> userSpecs) {
        return new ProvisionSliverTask(slice, endTime, authorityInfo.getSfaAuthority().getServer(), userSpecs, amFactory, sfaModel, this);
    }

    public CreateSliverReservationTask createSliverReservation(@Nonnull Slice slice, @Nonnull AuthorityInfo authorityInfo, @Nonnull Instant startTime,
                                                               @Nonnull Instant endTime, @Nonnull List<UserSpec> userSpecs) {
        return new CreateSliverReservationTask(slice, authorityInfo.getSfaAuthority().getServer(), startTime, endTime, userSpecs, amFactory, sfaModel, this);
    }

    public <T extends Task> TaskExecution<T> submitTask(T task) {
        // Queues the task on the shared task thread and returns the execution handle it gives
        // back.
        return taskThread.addTask(task);
    }

    @SafeVarargs
    public final <T extends Task> TaskExecution<T> submitTask(T task, TaskFinishedCallback<T>... callbacks) {
        return taskThread.addTask(task, Arrays.asList(callbacks));
    }

    /** Adds users to the slice (share) or removes them; with registerSshKeys their SSH keys are fetched too. */
    public ShareSliceTask shareSlice(@Nonnull Slice slice, @Nonnull Collection<GeniUrn> users, boolean share, boolean registerSshKeys) {
        // The share flag chooses between adding and removing the users, so one task class covers
        // both.
        return new ShareSliceTask(slice, users, share, registerSshKeys, usa(), sfaModel, logger, this);
    }

    /** For users of an Emulab-based authority: the slices its ProtoGENI registry holds for the user, added to the model. */
    public EmulabRegistryTask emulabRegistry(@Nonnull Server userAuthority) {
        return new EmulabRegistryTask(userAuthority, usa(), geniUserProvider, connectionProvider.get(), sfaModel, logger, preferences.get(), this);
    }

    public ListPendingReputationQuestionnairesTask listPendingReputationQuestionnaires(@Nullable Slice slice) {
        return new ListPendingReputationQuestionnairesTask(slice, testbedInfoSource.get(), connectionProvider.get(), geniUserProvider, logger, preferences.get());
    }

    public RegisterReputationTask registerReputation(@Nullable Slice slice, @Nonnull List<GeniUrn> sliverUrns, int overallScore, int qualityScore,
                                                     int availabilityScore) {
        return new RegisterReputationTask(slice, sliverUrns, overallScore, qualityScore, availabilityScore, testbedInfoSource.get(),
                connectionProvider.get(), geniUserProvider, logger, preferences.get());
    }

    public <T extends Task> TaskExecution<T> scheduleTask(T task, long initialDelayMs) {
        // Passes the task and an initial delay in milliseconds to the task thread's scheduleTask
        // and returns its execution handle.
        return taskThread.scheduleTask(task, initialDelayMs);
    }
}
