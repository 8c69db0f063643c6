/*
 * Creates a disk image from one node, then waits for that node to come back. The CreateImageState
 * runs one image-creation task, built from the slice, the node's sliver id, the image name and the
 * two flags. After that call, the job's message becomes the URN of the resulting image. Only when
 * the call reports SUCCESS does execute look up the node's SFA experiment part and run a state
 * that polls its status until GENI_READY. execute returns null in every case where it does not
 * throw.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.DesiredStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.CreateImageTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import javax.annotation.Nonnull;

public class CreateDiskImageJob extends AbstractJob<String> {
    private final FXRspecNode nodeToImage;
    private final String imageName;
    private final boolean global;
    private final boolean updatePrepare;
    private final JobStateFactory jobStateFactory;

    public CreateDiskImageJob(Experiment experiment, FXRspecNode nodeToImage, String imageName, boolean global, boolean updatePrepare, HighLevelTaskFactory hltf, TaskThread tt, JobStateFactory jobStateFactory) {
        // nodeToImage is dereferenced here, before any field is set, so a null node fails at
        // construction.
        super("Create disk image from node " + nodeToImage.getClientId(), experiment, hltf, tt);
        this.nodeToImage = nodeToImage;
        this.imageName = imageName;
        this.global = global;
        this.updatePrepare = updatePrepare;
        this.jobStateFactory = jobStateFactory;
    }

    @Override
    public String execute() throws Exception {
        // CreateImageState builds its task from this job's fields, so it can only be created after
        // the constructor has assigned them.
        CreateImageState cis = new CreateImageState();
        setAndRunState(cis);

        if (cis.getStatus() == ExperimentTaskStatus.SUCCESS) {
            // The part is found through the node's sliver id; a missing part or a non-SFA part
            // throws JFedHighLevelException instead of waiting.
            ExperimentPart experimentPart = experiment.getPart(nodeToImage.getSliverId());
            if (experimentPart == null)
                throw new JFedHighLevelException("Could not find ExperimentPart associated with " + nodeToImage.getSliverId());

            if (!(experimentPart instanceof SfaExperimentPart))
                throw new JFedHighLevelException("Expected an SfaExperimentPart, but got an " + experimentPart.getClass().getSimpleName());

            // wait until the imaged node is ready again
            setAndRunState(jobStateFactory.createGetStatusUntilReadyOrFailTaskState(
                    this,
                    LOG,
                    experiment.getCheckReadyInterval(),
                    experiment.getMaxWaitUntilReady(),
                    (SfaExperimentPart) experimentPart,
                    DesiredStatus.GENI_READY));
        }

        return null;
    }


    public class CreateImageState extends SingleCallState<CreateImageTask> {

        protected CreateImageState() {
            super("Create disk image from node " + nodeToImage.getClientId(), hltf.createImage(experiment.getSlice(), nodeToImage.getSliverId(), imageName, global, updatePrepare));
        }

        @Override
        @Nonnull
        public ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException {
            ExperimentTaskStatus result = super.executeState(job);

            // updateMessage sets the message later on the JavaFX thread, through
            // Platform.runLater.
            updateMessage(task.getResultDiskImageUrn().toString());

            return result;
        }
    }
}
