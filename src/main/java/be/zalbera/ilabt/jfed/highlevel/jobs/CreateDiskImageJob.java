/*
 * Makes a disk image of one node in two steps: a single create-image call, then, only if that call
 * ended in SUCCESS, a state from the JobStateFactory that polls the node's SFA part until it is
 * ready or has failed. The part is found through the node's sliver id and must be an
 * SfaExperimentPart, otherwise a JFedHighLevelException is thrown. The URN of the new image is
 * passed to the job's message property, and execute itself returns null.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.CreateImageTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import javax.annotation.Nonnull;

/**
 * A job that creates a disk image of the specified node
 *
 */
public class CreateDiskImageJob extends AbstractJob<String> {

    /**
     * These values are only read when CreateImageState builds the task with hltf.createImage.
     */
    private final FXRspecNode nodeToImage;
    private final String imageName;
    private final boolean global;
    private final boolean updatePrepare;
    private final JobStateFactory jobStateFactory;

    public CreateDiskImageJob(Experiment experiment, FXRspecNode nodeToImage, String imageName, boolean global, boolean updatePrepare, HighLevelTaskFactory hltf, TaskThread tt, JobStateFactory jobStateFactory) {
        super("Create disk image from node " + nodeToImage.getClientId(), experiment, hltf, tt);

        this.nodeToImage = nodeToImage;
        this.imageName = imageName;
        this.global = global;
        this.updatePrepare = updatePrepare;
        
        this.jobStateFactory = jobStateFactory;
    }

    @Override
    public String execute() throws Exception {
        // Constructing the state already creates the create-image task from the fields set in the
        // job's constructor.
        CreateImageState cis = new CreateImageState();

        setAndRunState(cis);

        // On any other status the polling step and the part checks are skipped and the job ends
        // without an exception.
        if (cis.getStatus() == ExperimentTaskStatus.SUCCESS) {
            ExperimentPart experimentPart = experiment.getPart(nodeToImage.getSliverId());
            if (experimentPart == null)
                throw new JFedHighLevelException("Could not find ExperimentPart associated with " + nodeToImage.getSliverId());
    
            if (!(experimentPart instanceof SfaExperimentPart))
                throw new JFedHighLevelException("Expected an SfaExperimentPart, but got an " + experimentPart.getClass().getSimpleName());
            
            setAndRunState(jobStateFactory.createGetStatusUntilReadyOrFailTaskState(this, (SfaExperimentPart) experimentPart));
        }

        // The image is reported through the message property, not this return value.
        return null;
    }

    /**
     * An inner class, because its constructor reads the outer job's node, image name, flags, task
     * factory and experiment.
     */
    public class CreateImageState extends SingleCallState<CreateImageTask> {
        protected CreateImageState() {
            super("Create disk image from node " + nodeToImage.getClientId(),
                    hltf.createImage(experiment.getSlice(), nodeToImage.getSliverId(), imageName, global, updatePrepare));

        }

        @Override
        @Nonnull
        public ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException {
            ExperimentTaskStatus result = super.executeState(job);
            // The message is set after the call whatever its status, and updateMessage applies it
            // later on the JavaFX thread.
            updateMessage(task.getResultDiskImageUrn().toString());
            return result;
        }
    }
  
    
}
