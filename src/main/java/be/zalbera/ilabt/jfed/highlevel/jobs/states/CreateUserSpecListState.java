package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.UserSpecHelper;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Works out the users (with their SSH keys) to put on the nodes: the users the experiment names, merged with the
 * logged in user (the public key of its certificate) and the keys of the user known to the model.
 */
public class CreateUserSpecListState extends State {
    private final Experiment experiment;
    private final GeniUserProvider geniUserProvider;
    private final SfaModel sfaModel;
    private List<UserSpec> userSpecs = Collections.emptyList();

    public CreateUserSpecListState(Experiment experiment, GeniUserProvider geniUserProvider, SfaModel sfaModel) {
        super("Determine the users and SSH keys to install");
        this.experiment = experiment;
        this.geniUserProvider = geniUserProvider;
        this.sfaModel = sfaModel;
    }

    @Override
    protected ExperimentTaskStatus executeState(Job<?> job) {
        List<UserSpec> own = new ArrayList<>();
        GeniUser user = geniUserProvider.getLoggedInGeniUser();
        if (user != null && user.getPublicKey() != null)
            own.add(new UserSpec(user.getUserUrnString(), KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(user.getPublicKey())));
        List<UserSpec> named = experiment.getUserSpecs() == null ? Collections.emptyList() : experiment.getUserSpecs();
        userSpecs = UserSpecHelper.mergeUserSpecs(named, own, sfaModel.getUserKeys());
        return ExperimentTaskStatus.SUCCESS;
    }

    /** The merged list, known once the state has run. */
    public List<UserSpec> getUserSpecs() {
        return userSpecs;
    }
}
