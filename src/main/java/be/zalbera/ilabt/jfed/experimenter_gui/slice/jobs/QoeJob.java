/*
 * Collects Quality of Experience scores from the user and registers them with a reputation
 * service, in three states run in order. It first lists the pending questionnaires for the
 * experiment's slice. If there are any, it shows a dialog on the JavaFX thread. It then submits
 * one registration task per reply. The job stops with a status message when no questionnaires are
 * pending or the dialog yields no replies. The states are inner classes that read the outer job's
 * experiment, task factory and parts.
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
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.util.FXPlatformUtil;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class QoeJob extends AbstractJob<Void> {

	/**
	 * These parts are shown in the dialog; each reply names one of them, and the scores apply to
	 * all slivers of that part.
	 */
	private final Collection<SfaExperimentPart> experimentParts;
	
	QoeJob(Experiment experiment, Collection<SfaExperimentPart> experimentParts, HighLevelTaskFactory hltf, TaskThread tt) {
		super("Registering experiment to reputation service", experiment, hltf, tt);
		this.experimentParts = experimentParts;
	}

	@Override
	public Void execute() throws Exception {
		
		// Get list of questionnaires pending
		CheckForQuestionnairesState checkForQuestionnairesState = new CheckForQuestionnairesState();
		setAndRunState(checkForQuestionnairesState);
		// A null list and an empty list both mean there is nothing to answer; testing null first
		// keeps isEmpty from being called on null.
		if (checkForQuestionnairesState.getTask().getPendingQuestionnaires() == null
				|| checkForQuestionnairesState.getTask().getPendingQuestionnaires().isEmpty()) {
			updateMessage("No questionnaires available");
			return null;
		}

		// Ask user for QoE scores
		AskUserForQOEState askUserForQOEState = new AskUserForQOEState();
		setAndRunState(askUserForQOEState);
		// The dialog state reports FAILED whenever it got no replies, so this is the path taken
		// when the dialog is closed without a result.
		if (askUserForQOEState.getStatus() != ExperimentTaskStatus.SUCCESS) {
			updateMessage("User cancelled feedback dialog");
			return null;
		}
		
		// Register reputation per reply
		setAndRunState(new SubmitQoeQuestionnaires(askUserForQOEState.getReplies()));
		
		return null;
	}
	
	
	private final class CheckForQuestionnairesState extends SingleCallState<ListPendingReputationQuestionnairesTask> {
		protected CheckForQuestionnairesState() {
			super("Check pending QoE questionnaires", hltf.listPendingReputationQuestionnaires(experiment.getSliceOrNull()));
		}
	}
	
	
	private final class AskUserForQOEState extends State {
		
		private List<QoeDialog.QoeReply> replies = null;
		
		protected AskUserForQOEState() {
			super("Asking user for Quality of Experience scores");
		}

		@Override
		protected @Nonnull ExperimentTaskStatus executeState(Job<?> unused) throws InterruptedException, JFedException {
			// runAndWait blocks this job's thread until the dialog closes, because the dialog must
			// be created and shown on the JavaFX thread.
			replies = FXPlatformUtil.runAndWait(() -> {
				QoeDialog dialog = new QoeDialog(experiment, experimentParts);
				// An empty Optional, meaning the dialog closed without a result, becomes null here
				// and is turned into FAILED below.
				return dialog.showAndWait().orElse(null);
			});
			return (replies != null) ? ExperimentTaskStatus.SUCCESS : ExperimentTaskStatus.FAILED;
		}

		public List<QoeDialog.QoeReply> getReplies() {
			return replies;
		}
	}
	

	private final class SubmitQoeQuestionnaires extends MultipleCallState<RegisterReputationTask> {

		private final List<QoeDialog.QoeReply> replies;
		
		public SubmitQoeQuestionnaires(List<QoeDialog.QoeReply> replies) {
			// The outer job is passed so the tasks of this state run on its behalf.
			super("Submitting QoE questionnaires to reputation service", QoeJob.this);
			this.replies = replies;
		}

		@Override
		public Collection<RegisterReputationTask> getTasks() {
			// Each reply becomes one task carrying the slice, the URNs of all slivers of the
			// reply's part, and its three scores. For example, two replies whose first part has
			// three slivers give two tasks, the first of which carries three URNs.
			return replies.stream()
					.map(reply -> hltf.registerReputation(
							experiment.getSliceOrNull(),
							reply.getExperimentPart()
									.getSlivers().stream()
									.map(Sliver::getUrn)
									.collect(Collectors.toList()),
							reply.getOverallScore(),
							reply.getQualityScore(),
							reply.getAvailabilityScore()
					))
					.collect(Collectors.toList());
		}
		
	}
}
