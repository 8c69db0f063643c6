package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ListSliceResourcesTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.StatusTask;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the status call until every resource is final, then confirms with a ListResources call.
 * Returns SUCCESS only after that check passes, and FAILED on a fatal stop or a timeout.
 */
public class UpdateUntilReadyOrFailTaskState extends State {

	private static final Logger LOG = LoggerFactory.getLogger(UpdateUntilReadyOrFailTaskState.class);

	/**
	 * In milliseconds. This is the pause between status checks, unless changed by
	 * setWaitForReadyDelay.
	 */
	private static final int DEFAULT_INITIAL_DELAY = 10_000;

	/**
	 * Limits are compared with ">", so the sixth soft failure is the one that stops polling.
	 */
	private static final int MAX_SOFT_FAIL_COUNT = 5;

	private static final int MAX_RESOURCES_FAILED_RETRY_COUNT = 5;

	/**
	 * With the default 10 s delay, 180 BUSY results give 1,800 s. A different delay scales this
	 * timeout.
	 */
	private static final int MAX_BUSY_COUNT = 180; // 30 minutes timeout by default

	private final Job<?> job;

	private final SfaExperimentPart experimentPart;

	private final Duration maxWaitUntilReady;

	private final Experiment experiment;
	private final HighLevelTaskFactory hltf;
	private int waitForReadyDelay = DEFAULT_INITIAL_DELAY;


	/**
	 * Null means no deadline. It is only set when maxWaitUntilReady is non-null.
	 */
	private Instant timeoutTime;

	private int softFailCount = 0;
	private int resourcesFailedRetryCount = 0;
	private int busyCount = 0;
	/**
	 * Never reset between executions. Only used in progress messages.
	 */
	private int triesCount = 0;

	private final StatusTask statusTask;

	private boolean waitForFirstCheck;


	/**
	 * A null maxWaitUntilReady means the state has no deadline. A single status task is created
	 * here and resubmitted on every poll.
	 */
	protected UpdateUntilReadyOrFailTaskState(Job<?> job, SfaExperimentPart experimentPart, @Nullable Duration maxWaitUntilReady, HighLevelTaskFactory hltf) {
		super(String.format("Waiting for resources on %s to become ready", experimentPart.getName()));
		this.job = job;
		this.experimentPart = experimentPart;
		this.maxWaitUntilReady = maxWaitUntilReady;
		this.hltf = hltf;

		experiment = experimentPart.getExperiment();
		statusTask = hltf.status(experiment.getSlice(), experimentPart.getConnectSfaAuthority());
	}

	/**
	 * Use this when you are 100% sure you want to create a task that will check the status /forever/ until
	 * the status becomes READY, or until an hard error occurs.
	 *
	 * @param job            The job that owns this task.
	 * @param experimentPart The experiment part for which to get the status from the API
	 * @param hltf           The factory used to create the status and list resources tasks
	 */
	protected UpdateUntilReadyOrFailTaskState(Job<?> job, SfaExperimentPart experimentPart, HighLevelTaskFactory hltf) {
		this(job, experimentPart, null, hltf);
	}


	/**
	 * The deadline counts from the start of each executeState call.
	 */
	private void registerStart() {
		if (maxWaitUntilReady != null) {
			timeoutTime = Instant.now().plus(maxWaitUntilReady);
		}
	}

	private void registerStop() {
		timeoutTime = null;
	}

	@Nonnull
	@Override
	protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
		registerStart();

		// Defaults to false, so by default the first check runs immediately.
		if (waitForFirstCheck) {
			// Wait once before the first status check
			waitForCheck();
		}

		boolean finalState = false;
		boolean fatalStop = false;

		// Keep checking status until it is either READY or FAILED.

		while (!finalState && !fatalStop && !isTimeout()) {
			// Step 1: reset status fields
			experimentPart.setState(InternalState.WAIT_FOR_READY);

			// Step 2: check status
			// When a final state is reported by the status call, it still needs to be verified with a listresources.
			boolean statusIsFinalState = false;

			while (!statusIsFinalState && !fatalStop && !isTimeout()) {

				// A CountDownLatch cannot be reset, so each round gets a new one. The completion
				// callback releases it.
				CountDownLatch statusTaskExecutionReadyLatch = new CountDownLatch(1);

				this.job.submitTask(statusTask, (task, taskExecution, state) ->
						statusTaskExecutionReadyLatch.countDown()
				);

				triesCount++;
				int punctuationCount = -1;
				// Refreshes the message every second while waiting. punctuationCount starts at -1,
				// so the dots cycle 1, 2, 3, 1, ...
				do {
					updateMessage(String.format("Checked status %d times. Checking%s", triesCount, Strings.repeat(".", 1 + (++punctuationCount % 3))));
				} while (!statusTaskExecutionReadyLatch.await(1L, TimeUnit.SECONDS));

				///// analyse the status

				if (statusTask.isBusy()) {
					// try a couple of times
					busyCount++;
					// busyCount is never reset, so BUSY results add up over the whole execution
					// even when they are not consecutive.
					if (busyCount > MAX_BUSY_COUNT) {
						LOG.warn("Got BUSY too many times for resources on {} of {}", experimentPart.getName(), experiment.getName());
						updateMessage("Waited too long for resources on '" + experimentPart.getName() + "' to become ready." + " (Waited " + busyCount + " times 10 seconds.)");
						fatalStop = true;
					}
				}

				// A hard failure stops at once. softFailCount, like busyCount, is never reset.
				if (statusTask.isHardFailure()) {
					fatalStop = true;
				} else if (statusTask.isSoftFailure()) {
					softFailCount++;
					if (softFailCount > MAX_SOFT_FAIL_COUNT) {
						LOG.warn("Something went wrong while waiting for resources on '{}' to become ready. Will stop checking status...", experimentPart.getName());
						updateMessage("Fetching status failed. Aborting checks!");
						fatalStop = true;
					}
				} else if (!statusTask.isBusy()) {
					// Check all states, and stop when they are all Ready, otherwise keep retrying
					assert (statusTask.getStatusDetails() != null);
					// FAIL is retried because it may later turn into CHANGING or READY.
					if (hasAtLeastOneFailure(statusTask.getStatusDetails())) {
						resourcesFailedRetryCount++;
						if (resourcesFailedRetryCount > MAX_RESOURCES_FAILED_RETRY_COUNT) {
							LOG.warn("At least one resource has FAILED  on '{}'. Retried {} times, but there's no point to keep retrying. Will stop checking status...", experimentPart.getName(), MAX_RESOURCES_FAILED_RETRY_COUNT);
							fatalStop = true;
							updateMessage("One or more resources have permanently failed");
						}
					} else {
						// Only consecutive FAIL reports move toward the limit.
						resourcesFailedRetryCount = 0;  // not failed anymore, reset retry counter
					}
				}

				// Runs even after a fatal stop. If the status is not final, one more delay still
				// passes before the loop exits.
				statusIsFinalState = isStatusTaskFinished();
				if (!statusIsFinalState) {
					waitForCheck();
				}

				// loop will repeat when statusIsFinalState is false
			}

			// The reasons are checked in priority order: final state, then fatal stop, then
			// timeout.
			LOG.info("Stopped checking status for {} because {}.", experimentPart.getName(), statusIsFinalState ? "statusIsFinalState" : (fatalStop ? "fatalStop" : (isTimeout() ? "timeout" : "UNKNOWN")));

			// Step 3: Do listresources call when status said it's done, to ensure all states are valid.
			if (statusIsFinalState) {

				LOG.debug("Stopped listening for results of status calls after receiving status {} ", (statusTask.getStatusDetails() != null ? statusTask.getStatusDetails().getGlobalStatus() : "null"));

				// Manifest and status may not completely agree, so double check with a ListResources:

				ListSliceResourcesTask sliceResourcesTask = hltf.listSliceResources(experiment.getSlice(), experimentPart.getConnectSfaAuthority());
				// isAllResourcesReady reads the status stored on the slice model, not the
				// statusTask result.
				CountDownLatch listResourcesTaskReadyLatch = new CountDownLatch(1);

				int punctuationCount = -1;
				this.job.submitTask(sliceResourcesTask, (task, taskExecution, state) ->
						listResourcesTaskReadyLatch.countDown()
				);

				do {
					updateMessage(String.format("Verifying final state%s", Strings.repeat(".", 1 + (++punctuationCount % 3))));
				} while (!listResourcesTaskReadyLatch.await(1L, TimeUnit.SECONDS));

				updateMessage("");

				// If this returns false, the outer loop polls status again with all counters
				// carried over.
				finalState = isAllResourcesReady();

				if (!finalState) {
					LOG.warn("ListResources reported that not all resources from {} are in a final state. Will start checking again.", experimentPart.getName());
				}
			}
		}

		// Clears the deadline, so isTimeout returns false once execution ends.
		registerStop();

		return finalState ? ExperimentTaskStatus.SUCCESS : ExperimentTaskStatus.FAILED;
	}

	public boolean isWaitForFirstCheck() {
		return waitForFirstCheck;
	}

	public void setWaitForFirstCheck(boolean waitForFirstCheck) {
		this.waitForFirstCheck = waitForFirstCheck;
	}

	// Sleep for waitForReadyDelay milliseconds, updating the countdown message every second
	private void waitForCheck() throws InterruptedException {
		// Waits in 1 s steps, rounding up. A 2,500 ms delay gives three sleeps, counting down 3,
		// 2, 1 seconds. Any positive value below 1,000 still sleeps one full second; zero or a
		// negative value skips the wait.
		for (int waited = 0; waited < waitForReadyDelay; waited += 1_000) {
			updateMessage(String.format("Checked status %d times. Next check in %d seconds", triesCount, roundUp(waitForReadyDelay - waited, 1_000)));
			Thread.sleep(1_000);
		}
	}
	/**
	 * FAIL and READY both count as final here. The status is not final while it is BUSY, has no
	 * details yet, or any sliver, component or global status is UNKNOWN or CHANGING.
	 */
	private boolean isStatusTaskFinished() {
		if (statusTask.isBusy()) {
			return false;
		}

		if (statusTask.getStatusDetails() == null) {
			return false;
		}

		// when one resource is not ready yet, continue checking
		for (StatusDetails.SliverStatus sliverStatus : Iterables.concat(statusTask.getStatusDetails().getStatusBySliverUrn().values(), statusTask.getStatusDetails().getStatusByComponentUrn().values())) {
			if (sliverStatus == StatusDetails.SliverStatus.UNKNOWN || sliverStatus == StatusDetails.SliverStatus.CHANGING) {
				return false;
			}
		}

		// If global status is unknown, keep going
		if (statusTask.getStatusDetails().getGlobalStatus() == StatusDetails.SliverStatus.UNKNOWN) {
			return false; // try another status call
		}

		// If global status is CHANGING, keep going
		if (statusTask.getStatusDetails().getGlobalStatus() == StatusDetails.SliverStatus.CHANGING) {
			return false; // try another status call
		}

		return true;
	}

	/**
	 * Checks both the per-sliver and the per-component maps. Empty maps return false.
	 */
	private static boolean hasAtLeastOneFailure(@Nonnull StatusDetails statusDetails) {
		// If any resource is FAILED, we still keep polling status API, just in case the FAILED IS followed by CHANGING or READY
		for (StatusDetails.SliverStatus sliverStatus : statusDetails.getStatusBySliverUrn().values()) {
			if (sliverStatus == StatusDetails.SliverStatus.FAIL) {
				return true;
			}
		}
		for (StatusDetails.SliverStatus sliverStatus : statusDetails.getStatusByComponentUrn().values()) {
			if (sliverStatus == StatusDetails.SliverStatus.FAIL) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Slivers with a null node list are skipped. A component with no entry in the component map
	 * does not block readiness.
	 */
	private boolean isAllResourcesReady() {
		assert experiment.getSlice() != null;

		// Get all slivers in a certain authority
		List<Sliver> sliversOfAuthority = experiment.getSlice().findSlivers(experimentPart.getConnectSfaAuthority());

		for (Sliver sliver : sliversOfAuthority) {
			if (sliver.getNodes() == null) {
				LOG.debug("No nodes available in sliver {}", sliver.getUrn());
				continue;
			}

			// This sliver has nodes, so it is important that the globalStatus of the status is also ready
			StatusDetails.SliverStatus statusBySliverUrn = experiment.getSlice().getStatus().getStatusBySliverUrn(sliver.getUrn());
			// A sliver with no status entry is only blocked if the lookup yields CHANGING or
			// UNKNOWN.
			if (statusBySliverUrn == StatusDetails.SliverStatus.CHANGING || statusBySliverUrn == StatusDetails.SliverStatus.UNKNOWN) {
				return false;
			}

			for (RspecNode rspecNode : sliver.getNodes()) {
				if (experiment.getSlice().getStatus().getStatusByComponentUrn().containsKey(rspecNode.getComponentId())) {
					StatusDetails.SliverStatus nodeStatus = experiment.getSlice().getStatus().getStatusByComponentUrn().get(rspecNode.getComponentId());
					if (nodeStatus == StatusDetails.SliverStatus.CHANGING || nodeStatus == StatusDetails.SliverStatus.UNKNOWN) {
						return false;
					}
				} else {
					LOG.debug("No status by componentId for {}", rspecNode.getComponentId());
				}
			}
		}

		return true;
	}

	public boolean isTimeout() {
		// Strictly after the deadline. It is always false when no deadline is set.
		return timeoutTime != null && timeoutTime.isBefore(Instant.now());
	}

	/**
	 * Round up the result of an integer division. i.e. (16, 5) -> 4
	 */
	private static long roundUp(long num, long divisor) {
		// Meant for a non-negative num and a positive divisor. Example: (1500, 1000) gives 2.
		return (num + divisor - 1) / divisor;
	}

	/**
	 * In milliseconds. This also changes how long MAX_BUSY_COUNT BUSY results take.
	 */
	public void setWaitForReadyDelay(int waitForReadyDelay) {
		this.waitForReadyDelay = waitForReadyDelay;
	}
}
