/*
 * Updates SSH keys by running the single state the JobStateFactory builds for the given user
 * specs; dependency tasks, if any, have already run in AbstractJob.call before execute.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Job that updates the SshKeys for all nodes in the Experiment
 *
 */
public class EditSshKeysJob extends AbstractJob<Void> {

    private static final Logger LOG = LoggerFactory.getLogger(EditSshKeysJob.class);


    /**
     * Passed unchanged to the state factory when the job executes.
     */
    private final Collection<UserSpec> userSpecs;
    private final JobStateFactory jobStateFactory;

    public EditSshKeysJob(Experiment experiment,
                          Collection<UserSpec> userSpecs,
                          HighLevelTaskFactory hltf,
                          TaskThread tt,
                          JobStateFactory jobStateFactory) {
        super("Edit SSH keys in " + experiment.getName(), experiment, hltf, tt);
        
        this.userSpecs = userSpecs;
        this.jobStateFactory = jobStateFactory;
    }

    @Override
    public Void execute() throws Exception {
        // The state is created here rather than in the constructor, so it is built only once the
        // job actually runs.
        setAndRunState(jobStateFactory.createUpdateSshKeysState(this, userSpecs));

        return null;
    }
}
