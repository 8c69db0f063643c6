/*
 * Starts resources from a script by registering it as a new type in the project, reserving that
 * type and activating the reservation. After adding the type, it re-reads the type and reservation
 * lists to capture the stored objects, which callers read through getType and getReservation. If
 * any step after adding the type fails, it releases the reservation if one was obtained and then
 * removes the type. Errors during this rollback are logged and swallowed, and the original
 * exception is rethrown.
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

import java.util.List;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartGtsResourcesTask extends LoggedInGtsTask {

	private final static Logger LOG = LoggerFactory.getLogger(StartGtsResourcesTask.class);
	private final String scriptName;
	private final String script;
	private final GtsXmlProject project;
	/**
	 * Assigned during doGtsRMTask and not cleared on rollback, so it can still be set after a
	 * later step fails.
	 */
	private GtsXmlType type;
	private GtsXmlReservation reservation;

	StartGtsResourcesTask(String scriptName, String script, GtsXmlProject project, GtsReservationManagerFactory gtsReservationManagerFactory, Provider<GtsLoginTask> loginGtsTaskProvider, GtsModel gtsModel, JavaFXLogger logger) {
		super("Start GTS Resources " + scriptName, logger, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel);
		this.scriptName = scriptName;
		this.script = script;
		this.project = project;
	}

	@Override
	protected void doGtsRMTask(TaskExecution taskExecution, GtsReservationManager reservationManager) throws GtsException {
		// This call sits outside the try block: if adding the type fails, there is nothing to roll
		// back and the exception propagates directly.
		String typeName = reservationManager.addType(script, project);

		// Boxed so that null can mark the state in which no reservation exists yet, which the
		// rollback checks.
		Integer reservationId = null;
		try {
			List<GtsXmlType> types = reservationManager.listTypes(project);
			type = types.stream().filter(type -> typeName.equals(type.getName()))
						.findFirst()
						.orElseThrow(() -> new GtsException("Could not find newly created type in list of types"));

			reservationId = reservationManager.reserveType(project, type);
			List<GtsXmlReservation> reservations = reservationManager.listReservations(project);
			// A separate local is needed for the lambda because reservationId is assigned after
			// its declaration and so is not effectively final.
			Integer finalReservationId = reservationId;
			reservation = reservations.stream()
							.filter(res -> res.getId().equals(finalReservationId))
						   .findFirst()
						   .orElseThrow(() -> new GtsException("Could not find newly created reservation in list of reservations"));
			// Activation comes last, after the reservation has been found in the list; a failure
			// here still triggers both the release and the type removal.
			reservationManager.activateReservation(reservationId);
		} catch (GtsException ex) {
			LOG.warn("Error while starting GTS resources of type {}. Performing rollback.", typeName, ex);
			if (reservationId != null) {
				try {
					// The reservation is released before the type is removed, the same order
					// StopGtsResourcesTask uses.
					reservationManager.releaseReservation(reservationId);
					LOG.info("Successfully released reservation {} during rollback.", reservationId);
				} catch (GtsException ex2) {
					LOG.info("Could not release reservation {} during rollback. Creating it had probably failed too.", reservationId, ex2);
				}
			} else {
				LOG.info("No reservation to rollback");
			}
			// The type is removed by the name returned from addType; a null name skips this step.
			if (typeName != null) {
				try {
					reservationManager.removeType(project, typeName);
					LOG.info("Successfully removed type {} from {} during rollback.", typeName, project.getId());
				} catch (GtsException ex2) {
					LOG.info("Could not remove type {} from {} during rollback. Creating it had probably failed too.", typeName, project.getId(), ex2);
				}
			} else {
				LOG.info("No type to rollback");
			}

			throw ex;
		}
	}

	public String getScriptName() {
		return scriptName;
	}

	public GtsXmlProject getProject() {
		return project;
	}

	public String getScript() {
		return script;
	}

	public GtsXmlReservation getReservation() {
		return reservation;
	}

	public GtsXmlType getType() {
		return type;
	}
}
