/*
 * Creates GTS resources from a script through a chain of reservation manager calls: add the script
 * as a type to the project, find that type by its returned name, reserve it, find the reservation
 * by its id, then activate it. If a later step throws GtsException, the task releases the
 * reservation when one was made, removes the added type, and rethrows the original exception. The
 * type and reservation it found are kept in fields for callers to read after the run.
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

    private static final Logger LOG = LoggerFactory.getLogger(StartGtsResourcesTask.class);

    private final String scriptName;
    private final String script;
    private final GtsXmlProject project;
    /**
     * Null until the run finds the new type. After a failed run this field and reservation may
     * still hold objects that the rollback has since released or removed.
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
        // Runs before the try, so if adding the type fails nothing exists yet and no rollback is
        // attempted.
        String typeName = reservationManager.addType(script, project);
        // Stays null until reserveType returns, which tells the rollback whether there is a
        // reservation to release.
        Integer reservationId = null;
        try {
            // get list of types of the project the type was added to
            List<GtsXmlType> types = reservationManager.listTypes(project);
            // get added type from the list of types
            type = types.stream()
                    .filter(type -> typeName.equals(type.getName()))
                    .findFirst()
                    .orElseThrow(() -> new GtsException("Could not find newly created type in list of types"));

            // reserve type
            reservationId = reservationManager.reserveType(project, type);

            List<GtsXmlReservation> reservations = reservationManager.listReservations(project);
            // Effectively final copy for the lambda, because reservationId is assigned more than
            // once.
            Integer finalReservationId = reservationId;
            // Matched by Integer.equals against the id that reserveType returned; no match throws,
            // which starts the rollback with reservationId already set.
            reservation = reservations.stream()
                    .filter(res -> res.getId().equals(finalReservationId))
                    .findFirst()
                    .orElseThrow(() -> new GtsException("Could not find newly created reservation in list of reservations"));

            // activate
            reservationManager.activateReservation(reservationId);
        } catch (GtsException ex) {
            // an exception occurred; do rollback...
            LOG.warn("Error while starting GTS resources of type {}. Performing rollback.", typeName, ex);
            // The reservation is released before the type it was made from is removed. A failed
            // release is only logged, so removing the type is still tried.
            if (reservationId != null) {
                try {
                    reservationManager.releaseReservation(reservationId);
                    LOG.info("Successfully released reservation {} during rollback.", reservationId);
                } catch (GtsException ex2) {
                    LOG.info("Could not release reservation {} during rollback. Creating it had probably failed too.", reservationId, ex2);
                }
            } else {
                LOG.info("No reservation to rollback");
            }
            // typeName was assigned before the try, so the else branch only runs when addType
            // returned null.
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

            // rethrow original exception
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
