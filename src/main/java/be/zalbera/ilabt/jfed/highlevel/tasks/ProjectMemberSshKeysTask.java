/*
 * Gathers the public SSH keys of all members of one project and stores them in the SfaModel.
 * doTask first lists the project members through the user and slice wrapper and records them for
 * the project. It then opens a member authority connection (GENI_CH_MA version 2) at the logged in
 * user's authority and calls lookup_keys once per member with the user's local credentials. Each
 * member's keys are stored as soon as they arrive. Three volatile counters, reset at the start of
 * each run, let another thread follow the progress. A failed lookup stops the run, leaving the
 * keys of earlier members stored.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.lowlevel.ApiCallReply;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.FederationMemberAuthorityApi2;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.ilabt.jfed.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fetches the members of a project (sub-authority) and the public SSH keys of each member (member authority
 * lookup of KEY), and stores both in the {@link SfaModel}, so the keys can be put on new slivers.
 */
public class ProjectMemberSshKeysTask extends Task {
    private final String project;
    private final UserAndSliceApiWrapper wrapper;
    private final GeniUserProvider geniUserProvider;
    private final JFedConnectionProvider connectionProvider;
    private final JFedPreferences preferences;
    private final SfaModel sfaModel;
    private final JavaFXLogger logger;
    private final HighLevelTaskFactory hltf;
    /**
     * -1 means the member count is not known yet. It is set once the member list has come back.
     */
    private volatile int totalMembersCount = -1;
    /**
     * Counts members whose keys were looked up and stored. It equals totalMembersCount when a run
     * ends without error.
     */
    private volatile int memberInfoRequested;
    /**
     * Sum of the keys stored for the members handled so far in the current run.
     */
    private volatile int totalKeyCount;

    public ProjectMemberSshKeysTask(String project, UserAndSliceApiWrapper wrapper, GeniUserProvider geniUserProvider, JFedConnectionProvider connectionProvider,
                                    JFedPreferences preferences, SfaModel sfaModel, JavaFXLogger logger, HighLevelTaskFactory hltf) {
        super("Get SSH keys of members of project " + project);
        this.project = project;
        this.wrapper = wrapper;
        this.geniUserProvider = geniUserProvider;
        this.connectionProvider = connectionProvider;
        this.preferences = preferences;
        this.sfaModel = sfaModel;
        this.logger = logger;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        Logger log = JavaFXLogger.wrap(logger, taskExecution);
        List<GeniUrn> members = wrapper.getUsersForSubAuthority(log, project);
        // Members are saved to the model before any key lookup, so they stay recorded even if a
        // lookup fails later.
        sfaModel.setUsersBySubAuthority(project, members);
        // The counters are reset before the new member count is set, so a second run starts again
        // at 0 of N rather than showing earlier totals.
        memberInfoRequested = 0;
        totalKeyCount = 0;
        totalMembersCount = members.size();
        GeniUser user = geniUserProvider.getLoggedInGeniUser();
        // The connection is chosen by the user's authority server plus the API name and version,
        // here the clearinghouse member authority API at version 2.
        JFedConnection con = connectionProvider.getConnectionByAuthority(user, user.getUserAuthorityServer(), new ApiInfo.Api(ApiInfo.ApiName.GENI_CH_MA, 2));
        // lookupKeys needs an SfaConnection. Any other connection type, or a null connection,
        // stops the run here, before any key is fetched.
        if (!(con instanceof SfaConnection))
            throw new JFedException("No XML-RPC connection to the member authority of " + user.getUserAuthorityServer().getDefaultComponentManagerUrn());
        FederationMemberAuthorityApi2 ma = new FederationMemberAuthorityApi2(log, preferences);
        for (GeniUrn member : members) {
            // One call per member, in list order. The wrapper is asked for the local user
            // credentials on every iteration.
            ApiCallReply<Map<String, Map<String, Object>>> reply = ma.lookupKeys((SfaConnection) con, wrapper.getLocalUserCredentials(log), member);
            // A failure aborts the remaining lookups, and the counters show how far the run got.
            // For example, a failure on the third of five members leaves memberInfoRequested at 2.
            if (!reply.getGeniResponseCode().isSuccess())
                throw new JFedException("lookup_keys for " + member + " failed: " + reply.getGeniResponseCode(), reply);
            List<String> keys = new ArrayList<>();
            // Only the inner maps are read; the outer keys are ignored. Records without a
            // KEY_PUBLIC entry are skipped, so two records of which one lacks KEY_PUBLIC give one
            // key, and a null value gives an empty list.
            if (reply.getValue() != null)
                for (Map<String, Object> k : reply.getValue().values())
                    if (k != null && k.get("KEY_PUBLIC") != null)
                        keys.add(k.get("KEY_PUBLIC").toString());
            // Called even when the list is empty, so every listed member gets a setUserSshKeys
            // call.
            sfaModel.setUserSshKeys(member, keys);
            // Both counters move only after the keys are stored, so a reader never counts a member
            // whose keys are not yet in the model.
            totalKeyCount += keys.size();
            memberInfoRequested++;
        }
    }

    @Override
    public List<Task> initDependsOn() {
        // Single dependency on the user credential task, needed for both the member list and the
        // local user credentials.
        return List.of(hltf.getUserCredential());
    }

    public String getProject() {
        return project;
    }

    /** The number of project members, -1 until known. */
    public int getTotalMembersCount() {
        return totalMembersCount;
    }

    /** The number of members whose keys were fetched so far. */
    public int getMemberInfoRequested() {
        return memberInfoRequested;
    }

    /**
     * Keys found so far across the members handled in the current or last run.
     */
    public int getTotalKeyCount() {
        return totalKeyCount;
    }
}
