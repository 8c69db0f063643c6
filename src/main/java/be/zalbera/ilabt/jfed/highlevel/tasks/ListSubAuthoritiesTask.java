/*
 * Fetches the names of the logged in user's sub-authorities (projects) from the slice authority,
 * using the user credential from its single dependency. doTask stores a copy of the reply, or an
 * empty list when the reply is null. It then overwrites the model's list of the user's
 * sub-authority names with that copy, so the field and the model hold the same names after each
 * successful run.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/** Lists the sub-authorities (projects) of the logged in user at the slice authority, and keeps them in the model. */
public class ListSubAuthoritiesTask extends Task {
    private final UserAndSliceApiWrapper wrapper;
    private final GeniUserProvider geniUserProvider;
    private final SfaModel sfaModel;
    private final JavaFXLogger logger;
    private final HighLevelTaskFactory hltf;
    private volatile List<String> subAuthNames = Collections.emptyList();

    public ListSubAuthoritiesTask(UserAndSliceApiWrapper wrapper, GeniUserProvider geniUserProvider, SfaModel sfaModel, JavaFXLogger logger, HighLevelTaskFactory hltf) {
        super("List projects");
        this.wrapper = wrapper;
        this.geniUserProvider = geniUserProvider;
        this.sfaModel = sfaModel;
        this.logger = logger;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        List<String> res = wrapper.getSubAuthorityNames(JavaFXLogger.wrap(logger, taskExecution), geniUserProvider.getLoggedInGeniUser().getUserUrn());
        // A null reply becomes an empty list, so it clears the model's names instead of leaving
        // the old ones. The copy detaches the field from the wrapper's list.
        subAuthNames = res == null ? Collections.emptyList() : new ArrayList<>(res);
        // setAll replaces the whole content in one call, dropping names from an earlier run that
        // the new reply no longer has.
        sfaModel.getLoggedInUserSubAuthorityNames().setAll(subAuthNames);
    }

    @Override
    public List<Task> initDependsOn() {
        return Collections.singletonList(hltf.getUserCredential());
    }

    /** The project names found by the last run. */
    @Nonnull
    public List<String> getSubAuthNames() {
        return subAuthNames;
    }
}
