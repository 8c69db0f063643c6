/*
 * A single-call state that runs a delete slivers task for the experiment's slice at one part's
 * authority.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleCallState;
import be.zalbera.ilabt.jfed.highlevel.tasks.DeleteSliversAtAuthorityTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;

public class StopExperimentAtAuthorityPartState extends SingleCallState<DeleteSliversAtAuthorityTask> {
	protected StopExperimentAtAuthorityPartState(Job<?> job, SfaExperimentPart experimentPart, HighLevelTaskFactory hltf) {
		// The slice and authority are read once, here, when the task is built.
		super(String.format("Delete all active resources at %s", experimentPart.getName()),
				hltf.deleteSliversAtAuthority(experimentPart.getExperiment().getSlice(), experimentPart.getConnectSfaAuthority()));
	}
}
