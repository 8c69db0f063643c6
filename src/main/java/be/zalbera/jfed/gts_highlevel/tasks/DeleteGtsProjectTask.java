/*
 * Removes one existing project from the reservation manager by its id, after the login dependency
 * inherited from LoggedInGtsTask.
 */
package be.zalbera.jfed.gts_highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.jfed.gts_highlevel.controller.GtsException;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManager;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManagerFactory;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;

import javax.annotation.Nonnull;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteGtsProjectTask extends LoggedInGtsTask {
	private static final Logger LOG = LoggerFactory.getLogger(DeleteGtsProjectTask.class);
	/**
	 * Must not be null, since the constructor already reads its id to build the task name.
	 * doGtsRMTask passes that id to removeProject, and any GtsException from the removal
	 * propagates unchanged.
	 */
	private final GtsXmlProject project;

	DeleteGtsProjectTask(@Nonnull GtsXmlProject project, GtsReservationManagerFactory gtsReservationManagerFactory, Provider<GtsLoginTask> loginGtsTaskProvider, GtsModel gtsModel, JavaFXLogger logger) {
		super("Delete GTS project " + project.getId(), logger, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel);
		this.project = project;
	}

	@Override
	protected void doGtsRMTask(TaskExecution taskExecution, GtsReservationManager reservationManager) throws GtsException {
		LOG.debug("Deleting project " + project.getId());
		reservationManager.removeProject(project.getId());
	}

	public GtsXmlProject getProject() {
		return project;
	}
}
