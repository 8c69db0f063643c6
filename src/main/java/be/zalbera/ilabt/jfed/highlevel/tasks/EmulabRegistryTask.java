/*
 * Asks the ProtoGENI slice authority of the user's home authority which slices it holds for the
 * logged-in user, then logs each returned slice URN in the SfaModel. doTask checks, in order, that
 * the server advertises PROTOGENI_SA version 1, that a cached user credential exists, and that the
 * connection it gets is an SfaConnection. Any failed check throws before the registry is queried.
 * The shared user-credential task is its declared dependency. The resulting URN list is kept in a
 * volatile field so it can be read after the run.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractFederationApi;
import be.zalbera.ilabt.jfed.lowlevel.api.ProtoGeniSliceAuthority;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * For users of an Emulab-based authority: asks the authority's ProtoGENI slice authority (its registry) which
 * slices it holds for the user, and adds them to the model (slices made through the testbed's own portal that the
 * federation slice authority does not list).
 */
public class EmulabRegistryTask extends Task {
    /**
     * Version 1 of the ProtoGENI slice authority API. It is used both to check the advertised
     * services and to choose the connection.
     */
    private static final ApiInfo.Api PROTOGENI_SA = new ApiInfo.Api(ApiInfo.ApiName.PROTOGENI_SA, 1);
    private final Server userAuthority;
    private final UserAndSliceApiWrapper wrapper;
    private final GeniUserProvider geniUserProvider;
    private final JFedConnectionProvider connectionProvider;
    private final SfaModel sfaModel;
    private final JavaFXLogger logger;
    private final JFedPreferences preferences;
    private final HighLevelTaskFactory hltf;
    /**
     * Starts as an empty list and is replaced, not changed in place. It is volatile so a thread
     * calling getSlices sees the newest list. A failed run leaves the previous list in place.
     */
    private volatile List<GeniUrn> slices = Collections.emptyList();

    public EmulabRegistryTask(@Nonnull Server userAuthority, @Nonnull UserAndSliceApiWrapper wrapper, @Nonnull GeniUserProvider geniUserProvider,
                              @Nonnull JFedConnectionProvider connectionProvider, @Nonnull SfaModel sfaModel, @Nonnull JavaFXLogger logger,
                              JFedPreferences preferences, @Nonnull HighLevelTaskFactory hltf) {
        super("Resolve slices at the registry of " + userAuthority.getName());
        this.userAuthority = userAuthority;
        this.wrapper = wrapper;
        this.geniUserProvider = geniUserProvider;
        this.connectionProvider = connectionProvider;
        this.sfaModel = sfaModel;
        this.logger = logger;
        this.preferences = preferences;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        if (!ApiInfo.hasService(userAuthority, ApiInfo.ApiName.PROTOGENI_SA, 1))
            throw new JFedHighLevelException(userAuthority.getName() + " offers no ProtoGENI slice authority");
        // Read at run time from the wrapper's cache. Only the first credential is sent to the
        // registry.
        List<AnyCredential> credentials = wrapper.getCachedUserCredentialsForAM();
        if (credentials.isEmpty())
            throw new JFedHighLevelException("No user credential to resolve the user's slices with");
        GeniUser user = geniUserProvider.getLoggedInGeniUser();
        JFedConnection con = connectionProvider.getConnectionByAuthority(user, userAuthority, PROTOGENI_SA);
        // A connection of any other type, or null, fails here, because resolveUserSlices needs an
        // SfaConnection.
        if (!(con instanceof SfaConnection))
            throw new JFedHighLevelException("No XML-RPC connection to the ProtoGENI slice authority of " + userAuthority.getName());
        // The API object gets a logger wrapped with this task execution, so its calls are logged
        // against the run.
        AbstractFederationApi.FederationApiReply<List<GeniUrn>> reply = new ProtoGeniSliceAuthority(JavaFXLogger.wrap(logger, taskExecution), preferences)
                .resolveUserSlices((SfaConnection) con, credentials.get(0), user.getUserUrn());
        // A reply with a success code but a null value is also treated as a failure, so the stored
        // list is never null.
        if (!reply.getGeniResponseCode().isSuccess() || reply.getValue() == null)
            throw new JFedHighLevelException("Resolve of " + user.getUserUrn() + " failed: " + reply);
        // The reply list is stored as it is, then each URN in it is passed to logExistSlice.
        // Duplicate URNs are passed on as they come.
        slices = reply.getValue();
        slices.forEach(sfaModel::logExistSlice);
    }

    @Override
    public List<Task> initDependsOn() {
        // Depends on the shared user-credential task, which is expected to fill the cached
        // credentials that doTask reads.
        return Collections.singletonList(hltf.getUserCredential());
    }

    /** The slices the registry listed in the last successful run. */
    @Nonnull
    public List<GeniUrn> getSlices() {
        return slices;
    }
}
