/*
 * Runs a three-step job against a reputation service. It lists the pending questionnaires for the
 * experiment's slice, shows a feedback dialog on the JavaFX thread, then submits one registration
 * per reply. Each step is a State run in turn through setAndRunState. The job stops early with a
 * status message when nothing is pending or when the dialog step does not succeed. The part
 * collection given at construction is used by the dialog step, and the submission step receives
 * the replies the dialog step collected.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.QoeDialog;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.AbstractJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.MultipleCallState;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleCallState;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ListPendingReputationQuestionnairesTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.RegisterReputationTask;
import be.zalbera.ilabt.jfed.util.FXPlatformUtil;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Job to check for questionnaires and register QoE feedback to the reputation service.
 */
public class QoeJob extends AbstractJob<Void> {

    /**
     * Parts offered in the feedback dialog, kept as passed in.
     */
    private final Collection<SfaExperimentPart> experimentParts;

    /**
     * Package-private, so only code in this package, such as the job factory, can construct it.
     */
    QoeJob(Experiment experiment, Collection<SfaExperimentPart> experimentParts, HighLevelTaskFactory hltf, TaskThread tt) {
        super("Registering experiment to reputation service", experiment, hltf, tt);
        this.experimentParts = experimentParts;
    }

    @Override
    public Void execute() throws Exception {
        final CheckForQuestionnairesState checkForQuestionnairesState = new CheckForQuestionnairesState();
        setAndRunState(checkForQuestionnairesState);

        // A null list and an empty list are treated alike. Both end the job before any dialog is
        // shown, and like every path it returns null.
        if(checkForQuestionnairesState.getTask().getPendingQuestionnaires() == null ||
           checkForQuestionnairesState.getTask().getPendingQuestionnaires().isEmpty()) {
            updateMessage("No questionnaires available");
            return null;
        }

        final AskUserForQOEState askUserForQOEState = new AskUserForQOEState();
        setAndRunState(askUserForQOEState);
        // The dialog state reports FAILED when the dialog gives no result, so anything other than
        // SUCCESS skips the submission.
        if(askUserForQOEState.getStatus() != ExperimentTaskStatus.SUCCESS) {
            updateMessage("User cancelled feedback dialog");
            return null;
        }

        // Reached only after SUCCESS, which the dialog state returns only for a non-null reply
        // list, so getTasks can stream the replies.
        setAndRunState(new SubmitQoeQuestionnaires(askUserForQOEState.getReplies()));

        return null;
    }

    private final class CheckForQuestionnairesState extends SingleCallState<ListPendingReputationQuestionnairesTask> {
        protected CheckForQuestionnairesState() {
            // The listing task is created in this constructor, so the slice is read when execute
            // builds this state.
            super("Check pending QoE questionnaires", hltf.listPendingReputationQuestionnaires(experiment.getSliceOrNull()));
        }
    }

    private final class AskUserForQOEState extends State {

        /**
         * Stays null until the dialog returns a value. A null after executeState means the dialog
         * gave no result.
         */
        private List<QoeDialog.QoeReply> replies = null;

        protected AskUserForQOEState() {
            super("Asking user for Quality of Experience scores");
        }

        @Nonnull
        @Override
        protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
            // runAndWait blocks the job thread while the dialog is built and shown on the JavaFX
            // thread. An empty Optional from showAndWait becomes null.
            replies = FXPlatformUtil.runAndWait(() -> {
                final QoeDialog dialog = new QoeDialog(experiment, experimentParts);
                return dialog.showAndWait().orElse(null);
            });
            return replies != null ? ExperimentTaskStatus.SUCCESS : ExperimentTaskStatus.FAILED;
        }

        public List<QoeDialog.QoeReply> getReplies() {
            return replies;
        }
    }

    private final class SubmitQoeQuestionnaires extends MultipleCallState<RegisterReputationTask> {

        private final List<QoeDialog.QoeReply> replies;

        public SubmitQoeQuestionnaires(List<QoeDialog.QoeReply> replies) {
            super("Submitting QoE questionnaires to reputation service", QoeJob.this);
            this.replies = replies;
        }

        @Override
        public Collection<RegisterReputationTask> getTasks() {
            // Maps each reply to one registration task carrying the slice, the URNs of every
            // sliver in that reply's experiment part, and its three scores. For example, two
            // replies give two tasks. The list is rebuilt on every call.
            return replies.stream().map(reply ->
                    hltf.registerReputation(
                            experiment.getSliceOrNull(),
                            reply.getExperimentPart().getSlivers().stream().map(Sliver::getUrn).collect(Collectors.toList()),
                            reply.getOverallScore(),
                            reply.getQualityScore(),
                            reply.getAvailabilityScore()
                    )
            ).collect(Collectors.toList());
        }
    }
}
