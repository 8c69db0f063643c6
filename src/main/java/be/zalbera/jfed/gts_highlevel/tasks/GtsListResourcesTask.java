/*
 * Asks the reservation manager to list resources, either for one project or for all of them,
 * depending on whether a project was given. The call's return value is not kept, and getProject
 * only reports which scope was used.
 */
package be.zalbera.jfed.gts_highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.jfed.gts_highlevel.controller.GtsException;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManager;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManagerFactory;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;

import javax.annotation.Nullable;
import javax.inject.Provider;

public class GtsListResourcesTask extends LoggedInGtsTask {

	/**
	 * A null value selects the unscoped listing in doGtsRMTask, and the constructor without a
	 * project argument sets it to null.
	 */
	@Nullable private final GtsXmlProject project;

	public GtsListResourcesTask(GtsXmlProject project, JavaFXLogger logger, GtsReservationManagerFactory gtsReservationManagerFactory, Provider<GtsLoginTask> loginGtsTaskProvider, GtsModel gtsModel) {
		super("GTS List Resources", logger, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel);
		this.project = project;
	}

	public GtsListResourcesTask(JavaFXLogger logger, GtsReservationManagerFactory gtsReservationManagerFactory, Provider<GtsLoginTask> loginGtsTaskProvider, GtsModel gtsModel) {
		this(null, logger, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel);
	}

	@Override
	protected void doGtsRMTask(TaskExecution taskExecution, GtsReservationManager reservationManager) throws GtsException {
		// The branch is chosen on every run: a project passed at construction limits the listing
		// to that project, while null lists everything.
		if (project != null) {
			reservationManager.listResources(project);
		} else {
			reservationManager.listResources();
		}
	}

	@Nullable
	public GtsXmlProject getProject() {
		return project;
	}
}
