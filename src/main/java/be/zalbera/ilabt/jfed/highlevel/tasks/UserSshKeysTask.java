/*
 * Fetches the logged-in user's SSH keys once the user-credential task has run. It writes them into
 * the model twice: per user URN, and as the single-entry user key list.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.util.Collections;
import java.util.List;

/** Fetches the public SSH keys the member authority holds for the logged in user and stores them in the model. */
public class UserSshKeysTask extends Task {
    private final UserAndSliceApiWrapper wrapper;
    private final GeniUserProvider geniUserProvider;
    private final SfaModel sfaModel;
    private final JavaFXLogger logger;
    private final HighLevelTaskFactory hltf;

    public UserSshKeysTask(UserAndSliceApiWrapper wrapper, GeniUserProvider geniUserProvider, SfaModel sfaModel, JavaFXLogger logger, HighLevelTaskFactory hltf) {
        super("Get SSH keys of user");
        this.wrapper = wrapper;
        this.geniUserProvider = geniUserProvider;
        this.sfaModel = sfaModel;
        this.logger = logger;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        // The user is read when the task runs, so the keys belong to whoever is logged in at that
        // moment.
        GeniUser user = geniUserProvider.getLoggedInGeniUser();
        List<String> keys = wrapper.getUserSshKeys(JavaFXLogger.wrap(logger, taskExecution), user.getUserUrn());
        sfaModel.setUserSshKeys(user.getUserUrn(), keys);
        // Replaces the model's user key list with one entry, the logged-in user with these keys,
        // so any earlier entries are dropped.
        sfaModel.setUserKeys(Collections.singletonList(new UserSpec(user.getUserUrnString(), keys)));
    }

    @Override
    public List<Task> initDependsOn() {
        // The user credential must be available before the key call.
        return Collections.singletonList(hltf.getUserCredential());
    }
}
