package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.time.Instant;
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
    private final Provider<UserAndSliceApiWrapper> userAndSliceApiWrapperProvider;
    private final GeniUserProvider geniUserProvider;
    private final SfaModel sfaModel;
    private final JavaFXLogger logger;
    private final AggregateManagerWrapperFactory amFactory;
    private final TaskThread taskThread;
    private final Map<GeniUrn, SliceCredentialTask> sliceCredentialTasks = new ConcurrentHashMap<>();
    private final Map<String, ProjectMemberSshKeysTask> projectMemberSshKeysTasks = new ConcurrentHashMap<>();
    private final Provider<JFedConnectionProvider> connectionProvider;
    private final Provider<JFedPreferences> preferences;
    private UserCredentialTask userCredentialTask;
    private UserAuthorityGetVersionTask userAuthorityGetVersionTask;

    @Inject
    public HighLevelTaskFactory(Provider<UserAndSliceApiWrapper> userAndSliceApiWrapperProvider, GeniUserProvider geniUserProvider,
                                SfaModel sfaModel, JavaFXLogger logger, AggregateManagerWrapperFactory amFactory, TaskThread taskThread,
                                Provider<JFedConnectionProvider> connectionProvider, Provider<JFedPreferences> preferences) {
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
        return projectMemberSshKeysTasks.computeIfAbsent(project, p -> new ProjectMemberSshKeysTask(p, usa(), geniUserProvider,
                connectionProvider.get(), preferences.get(), sfaModel, logger, this));
    }

    public Task getSliceCredential(@Nonnull Slice slice) {
        return sliceCredentialTasks.computeIfAbsent(slice.getUrn(), u -> new SliceCredentialTask(slice, usa(), logger, this));
    }

    public ListSlicesTask listSlices() {
        return new ListSlicesTask(usa(), geniUserProvider, sfaModel, logger, this);
    }

    public CreateSliceTask createSlice(@Nonnull String sliceName, @Nullable String subAuthority, @Nullable Instant expirationDate) {
        return createSlice(sliceName, subAuthority, Collections.emptyList(), expirationDate);
    }

    public CreateSliceTask createSlice(@Nonnull String sliceName, @Nullable String subAuthority, @Nonnull List<GeniUrn> shareWith, @Nullable Instant expirationDate) {
        return new CreateSliceTask(sliceName, subAuthority, shareWith, expirationDate, usa(), logger, sfaModel, this);
    }

    public AggregatesForSliceTask getAggregatesForSlice(@Nonnull Slice slice) {
        return new AggregatesForSliceTask(slice, usa(), logger, this);
    }

    public StatusTask status(@Nonnull Slice slice, @Nonnull Server server) {
        return new StatusTask(server, slice, amFactory, this);
    }

    public SliceManifestForAuthorityTask getSliceManifest(@Nonnull Slice slice, @Nonnull Server server) {
        return new SliceManifestForAuthorityTask(slice, server, amFactory, this);
    }

    public DeleteSliversAtAuthorityTask deleteSliversAtAuthority(@Nonnull Slice slice, @Nonnull Server server) {
        return new DeleteSliversAtAuthorityTask(slice, server, amFactory, sfaModel, this);
    }

    public CreateImageTask createImage(@Nonnull Slice slice, @Nonnull GeniUrn sliverUrn, @Nonnull String imageName, boolean global, boolean updatePrepare) {
        return new CreateImageTask(slice, sliverUrn, imageName, global, updatePrepare, amFactory, this);
    }

    public <T extends Task> TaskExecution<T> submitTask(T task) {
        return taskThread.addTask(task);
    }

    public <T extends Task> TaskExecution<T> scheduleTask(T task, long initialDelayMs) {
        return taskThread.scheduleTask(task, initialDelayMs);
    }
}
