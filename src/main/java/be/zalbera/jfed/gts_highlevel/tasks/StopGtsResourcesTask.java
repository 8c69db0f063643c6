/*
 * Tears down what StartGtsResourcesTask set up by deactivating the reservation, releasing it, and
 * then removing its type from the project. The steps run in that order with no rollback, so an
 * exception at any step stops the remaining steps and leaves those resources in place.
 */
package be.zalbera.jfed.gts_highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.jfed.gts_highlevel.controller.GtsException;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManager;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManagerFactory;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlType;

import javax.annotation.Nonnull;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopGtsResourcesTask extends LoggedInGtsTask {
	private final static Logger LOG = LoggerFactory.getLogger(StopGtsResourcesTask.class);
	private final GtsXmlReservation reservation;
	private final GtsXmlType type;
	private final GtsXmlProject project;

	StopGtsResourcesTask(@Nonnull GtsXmlReservation reservation, @Nonnull GtsXmlType type, @Nonnull GtsXmlProject project, GtsReservationManagerFactory gtsReservationManagerFactory, Provider<GtsLoginTask> loginGtsTaskProvider, GtsModel gtsModel, JavaFXLogger logger) {
		super("Stop GTS Resources", logger, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel);
		this.reservation = reservation;
		this.type = type;
		this.project = project;
	}

	@Override
	protected void doGtsRMTask(TaskExecution taskExecution, GtsReservationManager reservationManager) throws GtsException {
		LOG.debug("Deactivating reservation {}", reservation.getId());
		// Deactivation comes before release, the reverse of StartGtsResourcesTask, which activates
		// only after reserving.
		reservationManager.deactivateReservation(reservation.getId());
		LOG.debug("Releasing reservation {}", reservation.getId());
		reservationManager.releaseReservation(reservation.getId());
		LOG.debug("Removing type {} from project {}", type.getName(), project.getId());
		// The type is removed here by the type object itself, whereas the rollback in
		// StartGtsResourcesTask removes it by name.
		reservationManager.removeType(project, type);
	}

	/**
	 * Returns the reservation given at construction, which this task never replaces.
	 */
	public GtsXmlReservation getGtsReservation() {
		return reservation;
	}
}
