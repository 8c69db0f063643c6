/*
 * Fetches the member URNs of one named sub-authority and records them in the SfaModel under that
 * name. Its only dependency is the user credential task. The result is kept in a volatile list
 * that the getter returns, empty before the first run.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/** Lists the members of a sub-authority (project) and keeps them in the model. */
public class ListSubAuthorityMembersTask extends Task {
    private final String subAuthorityName;
    private final UserAndSliceApiWrapper wrapper;
    private final SfaModel sfaModel;
    private final JavaFXLogger logger;
    private final HighLevelTaskFactory hltf;
    /**
     * Replaced as a whole by each run, never changed in place.
     */
    private volatile List<GeniUrn> members = Collections.emptyList();

    public ListSubAuthorityMembersTask(@Nonnull String subAuthorityName, UserAndSliceApiWrapper wrapper, SfaModel sfaModel, JavaFXLogger logger, HighLevelTaskFactory hltf) {
        super("List members of project " + subAuthorityName);
        this.subAuthorityName = subAuthorityName;
        this.wrapper = wrapper;
        this.sfaModel = sfaModel;
        this.logger = logger;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        // The reply is copied, so the list held here is not the wrapper's own list.
        members = new ArrayList<>(wrapper.getUsersForSubAuthority(JavaFXLogger.wrap(logger, taskExecution), subAuthorityName));
        // The same copied list is kept in the field and passed to the model, keyed by the
        // sub-authority name given to the constructor.
        sfaModel.setUsersBySubAuthority(subAuthorityName, members);
    }

    @Override
    public List<Task> initDependsOn() {
        return Collections.singletonList(hltf.getUserCredential());
    }

    @Nonnull
    public List<GeniUrn> getMembers() {
        return members;
    }
}
