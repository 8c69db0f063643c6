/*
 * Polls the reservation list of one project until a given reservation leaves its transitioning
 * states. Each run counts a try, fetches all reservations through the reservation manager and
 * looks up the one with the stored id. While that reservation's status is not ACTIVE, DEACTIVED or
 * FAILURE, the task reschedules itself on the TaskThread ten seconds later. The mutable fields
 * record the outcome, so callers can poll isFinished(), isSuccess(), getStatus() and
 * getTriesCount() between runs.
 */
package be.zalbera.jfed.gts_highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.jfed.gts_highlevel.controller.GtsException;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManager;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManagerFactory;
import be.zalbera.jfed.gts_highlevel.model.GtsProject;
import be.zalbera.jfed.gts_highlevel.model.GtsReservation;

import java.util.List;
import java.util.Optional;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateGtsReservationsUntilReadyTask extends LoggedInGtsTask {
	private static final Logger LOG = LoggerFactory.getLogger(UpdateGtsReservationsUntilReadyTask.class);

	/**
	 * Delay in milliseconds between polls, matching the ten seconds in the debug message.
	 */
	private static final int PERIOD_MS = 10000;
	private final GtsProject project;
	private final int reservationId;
	private final TaskThread tt;
	/**
	 * Both flags stay false while polling continues; finished becomes true on a final state or
	 * when the reservation is missing.
	 */
	private boolean finished = false;
	private boolean success = false;
	private int failCount = 0;
	private int triesCount = 0;
	private String status = "";

	UpdateGtsReservationsUntilReadyTask(GtsProject project, int reservationId, GtsReservationManagerFactory gtsReservationManagerFactory, Provider<GtsLoginTask> loginGtsTaskProvider, GtsModel gtsModel,
										JavaFXLogger logger, TaskThread tt) {
		super("Update reservations in project '" + project.getId() + "' for '" + reservationId + "'", logger, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel);
		this.reservationId = reservationId;
		this.project = project;
		this.tt = tt;
	}

	@Override
	protected void doGtsRMTask(TaskExecution taskExecution, GtsReservationManager reservationManager) throws GtsException {
		triesCount++;
		// The whole project's list is fetched on each try, and the first entry whose id equals
		// reservationId is used.
		List<GtsReservation> reservations = reservationManager.listReservations(project);

		// check if expected reservation is present..
		Optional<GtsReservation> res = reservations.stream().filter(newRes -> newRes.getId() == reservationId).findFirst();
		if (res.isPresent()) {

			// only update automatically when it is in a transitioning state
			if (!isFinalState(res.get().getStatus())) {
				LOG.debug("Reservation {} is in transitioning state {}. Updating again in 10 seconds....", reservationId, res.get().getStatus());
				// Reschedules this same instance, so counters and flags carry across tries;
				// triesCount grows by one per poll.
				tt.scheduleTask(this, PERIOD_MS);
			} else {
				LOG.info("Reservation {} reached final state {}. Quiting updates.", reservationId, res.get().getStatus());
				// success only means a final state was seen; a FAILURE status also sets it to
				// true.
				finished = true;
				success=true;
			}
		} else {
			LOG.error("Could not find reservation {} in reservations list received! Quiting updates.", reservationId);
			// The status text is set only on this path and stays empty after a final state.
			// Nothing is rescheduled here, so polling stops.
			status = "Could not find reservation. Aborting checks!";
			finished = true;
			failCount++;
		}

	}

	/**
	 * Time left on the first pending entry in futureTasks, or 0 when nothing is pending, for
	 * example right after a final state was reached.
	 */
	public long getMsUntilNextCheck() {
		if (!futureTasks.isEmpty())
			return futureTasks.get(0).getTimeLeftMs();
		else
			return 0;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * States that end polling; RESERVED, ACTIVATING, DEACTIVATING, RESERVING and RELEASING make
	 * doGtsRMTask schedule another try.
	 */
	private static boolean isFinalState(GtsReservation.Status status) {
		return status == GtsReservation.Status.ACTIVE ||
				   status == GtsReservation.Status.DEACTIVED ||
				   status == GtsReservation.Status.FAILURE;
	}

	public int getTriesCount() {
		return triesCount;
	}

	public String getStatus() {
		return status;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getReservationId() {
		return reservationId;
	}
}
