package be.zalbera.jfed.gts_highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.jfed.gts_highlevel.controller.GtsException;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManager;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManagerFactory;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation;

import javax.inject.Provider;

/**
 * Fetches the project's reservations once and keeps the one with the given id as result. The
 * caller submits it again until isFinalState().
 */
public class UpdateGtsReservationTask extends LoggedInGtsTask {

	private final GtsXmlProject project;
	private final int reservationId;
	private GtsXmlReservation result;

	UpdateGtsReservationTask(GtsXmlProject project, int reservationId, GtsReservationManagerFactory gtsReservationManagerFactory, Provider<GtsLoginTask> loginGtsTaskProvider, GtsModel gtsModel, JavaFXLogger logger) {
		super("Update reservations in project '" + project.getId() + "' for '" + reservationId + "'", logger, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel);
		this.project = project;
		this.reservationId = reservationId;
	}

	@Override
	protected void doGtsRMTask(TaskExecution taskExecution, GtsReservationManager reservationManager) throws GtsException {
		// The message prefix "Could not find reservation " is what StartGtsExperimentPartStateSlice
		// checks to stop polling.
		result = reservationManager.listReservations(project).stream()
				.filter(res -> res.getId() == reservationId)
				.findFirst()
				.orElseThrow(() -> new GtsException("Could not find reservation " + reservationId + " in project " + project.getId()));
	}

	/**
	 * The reservation as last fetched, or null before the first successful run.
	 */
	public GtsXmlReservation getResult() {
		return result;
	}

	/**
	 * ACTIVE, DEACTIVED and FAILURE are final; any other status (or no result yet) is transitional.
	 */
	public boolean isFinalState() {
		if (result == null)
			return false;
		GtsXmlReservation.Status status = result.getStatus();
		return status == GtsXmlReservation.Status.ACTIVE
				|| status == GtsXmlReservation.Status.DEACTIVED
				|| status == GtsXmlReservation.Status.FAILURE;
	}

	public int getReservationId() {
		return reservationId;
	}
}
