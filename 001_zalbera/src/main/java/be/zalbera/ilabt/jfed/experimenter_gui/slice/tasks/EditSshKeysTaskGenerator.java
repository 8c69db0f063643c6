/*
 * Pushes the given users' SSH keys to every authority of the slice that supports editing them. For
 * each authority a new aggregate-manager wrapper is asked about support. A supported authority
 * gets its own EditSshKeysTask, and when that task ends in SUCCESS a status-until-ready task is
 * queued for the same authority. An unsupported authority is only logged. The generator only
 * submits these tasks and does not wait for them.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditSshKeysTaskGenerator extends ExperimentTaskGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(EditSshKeysTaskGenerator.class);

    /**
     * One second in milliseconds, passed to each status-until-ready task queued after a successful
     * key edit.
     */
    private static final int INITIAL_WAIT_MILLIS = 1000;

    /**
     * The same list instance is handed to every per-authority task.
     */
    private final List<UserSpec> userSpecs;
    private final HighLevelTaskFactory hltf;
    private final AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory automaticAggregateManagerWrapperFactory;
    private final ExperimentTasksFactory experimentTasksFactory;

    public EditSshKeysTaskGenerator(ExperimentController experimentController, List<UserSpec> userSpecs,
                                    HighLevelTaskFactory hltf, AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory automaticAggregateManagerWrapperFactory,
                                    ExperimentTasksFactory experimentTasksFactory) {
        super(experimentController);
        this.userSpecs = userSpecs;
        this.hltf = hltf;
        this.automaticAggregateManagerWrapperFactory = automaticAggregateManagerWrapperFactory;
        this.experimentTasksFactory = experimentTasksFactory;
    }

    @Override
    protected TaskStatusIndicator.Status generateExperimentTasks() {
        for (SfaAuthority authority : experiment.getSlice().getAuthorities()) {
            // A fresh wrapper is created for each authority just to ask whether it supports key
            // editing.
            if(automaticAggregateManagerWrapperFactory.create(authority).isEditSshKeysSupported()) {
                EditSshKeysTask editSshKeysTask = new EditSshKeysTask(experimentController.getExperiment(), authority, userSpecs, hltf);
                // The callback is added before submission, so it is already in the list when
                // ExperimentTask.call runs its callbacks. WARNING or FAILED results queue no
                // status task.
                editSshKeysTask.addTaskFinishedCallback((status)->{
                    if(status == TaskStatusIndicator.Status.SUCCESS){
                        experimentController.submitExperimentTask(experimentTasksFactory.createStatusUntilReadyTask(experiment, authority, INITIAL_WAIT_MILLIS));
                    }
                });
                experimentController.submitExperimentTask(editSshKeysTask);
            } else {
                LOG.info("Skipping updating SSH keys info on {}, as it is not supported", authority.getHrn());
            }
        }

        // Returns SUCCESS whether zero or all authorities were supported and before any edit
        // finishes. Each submitted task reports its own outcome through its progress item.
        return TaskStatusIndicator.Status.SUCCESS;
    }

    /**
     * Being static, it holds no reference to the generator. Everything it needs comes in through
     * its constructor.
     */
    private static class EditSshKeysTask extends SingleCallExperimentTask {
        private final SfaAuthority authority;
        private final List<UserSpec> userspec;

        EditSshKeysTask(Experiment experiment, SfaAuthority authority, List<UserSpec> userspec, HighLevelTaskFactory hlc) {
            super(experiment, hlc);
            this.authority = authority;
            this.userspec = userspec;
            // For example, two users on an authority named X give "Updating SSH keys on X for 2
            // user(s).", and an empty list gives 0 user(s).
            updateTitle(String.format("Updating SSH keys on %s for %d user(s).", authority.getName(), userspec.size()));
        }

        @Override
        public Task createTask() {
            // The hltf used here must be inherited from the superclass, the factory passed as hlc,
            // because a static nested class cannot reach the outer instance field. The high-level
            // task is built when createTask is called, from the slice as it is at that moment.
            return hltf.getEditSshKeysTask(experiment.getSlice(), authority, userspec);
        }
    }
}
