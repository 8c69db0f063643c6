/*
 * A single-call state that shares one LAN of an SFA experiment part under a new name, by running a
 * share LAN task for the part's slice and authority.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleCallState;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ShareLanTask;

public class ShareLanAtAuthorityPartState extends SingleCallState<ShareLanTask> {
	// for the shareable lans
	protected ShareLanAtAuthorityPartState(Job<?> job, SfaExperimentPart experimentPart, HighLevelTaskFactory hltf, String linkClientId, String sharedLanName) {
		// The task is created here, when the state is built, not when it runs.
		super(String.format("Sharing LAN \"%s\" as \"%s\" at %s", linkClientId, sharedLanName, experimentPart.getName()), hltf.getShareLanTask(experimentPart.getExperiment().getSlice(), experimentPart.getConnectSfaAuthority(), linkClientId, sharedLanName));
	}
}
