/*
 * Builds each GTS task from the shared collaborators it holds, so callers supply only per-task
 * arguments such as names, scripts, projects or reservations. Every logged-in task gets the
 * reservation manager factory, the login task provider, the model and the logger. The login task
 * instead gets the login controller factory, the model and the logger.
 */
package be.zalbera.jfed.gts_highlevel.tasks;

import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManagerFactory;
import be.zalbera.jfed.gts_highlevel.controller.LoginControllerFactory;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlType;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class GtsTaskFactory {

	private final LoginControllerFactory loginControllerFactory;
	private final GtsReservationManagerFactory gtsReservationManagerFactory;
	/**
	 * Handed to each logged-in task so that task can name the login task as its dependency in
	 * initDependsOn.
	 */
	private final Provider<GtsLoginTask> loginGtsTaskProvider;
	private final GtsModel gtsModel;
	private final JavaFXLogger logger;

	@Inject
	public GtsTaskFactory(LoginControllerFactory loginControllerFactory, GtsReservationManagerFactory gtsReservationManagerFactory, Provider<GtsLoginTask> loginGtsTaskProvider, GtsModel gtsModel, JavaFXLogger logger) {
		this.loginControllerFactory = loginControllerFactory;
		this.gtsReservationManagerFactory = gtsReservationManagerFactory;
		this.loginGtsTaskProvider = loginGtsTaskProvider;
		this.gtsModel = gtsModel;
		this.logger = logger;
	}

	public CreateGtsProjectTask createCreateGtsProjectTask(String projectName, String vpnUsername, String vpnPassword, List<String> users) {
		return new CreateGtsProjectTask(projectName, vpnUsername, vpnPassword, users, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel, logger);
	}

	public DeleteGtsProjectTask createDeleteGtsProjectTask(GtsXmlProject project) {
		return new DeleteGtsProjectTask(project, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel, logger);
	}

	/**
	 * The script is passed on unchanged; StartGtsResourcesTask registers it as a new type in the
	 * given project.
	 */
	public StartGtsResourcesTask createStartGtsResourcesTask(String scriptName, String script, GtsXmlProject project) {
		return new StartGtsResourcesTask(scriptName, script, project, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel, logger);
	}

	public StopGtsResourcesTask createStopGtsResourcesTask(@Nonnull GtsXmlReservation reservation, @Nonnull GtsXmlType type, @Nonnull GtsXmlProject project) {
		return new StopGtsResourcesTask(reservation, type, project, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel, logger);
	}

	public UpdateGtsReservationTask createUpdateGtsReservationTask(GtsXmlProject project, int reservationId) {
		return new UpdateGtsReservationTask(project, reservationId, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel, logger);
	}

	/**
	 * Each call constructs a fresh instance rather than going through loginGtsTaskProvider. Its
	 * credentials and timestamp are therefore its own, and newExecutionNeeded on it reflects only
	 * its own runs plus the shared model.
	 */
	public GtsLoginTask createLoginGtsTask() {
		return new GtsLoginTask(loginControllerFactory, gtsModel, logger);
	}

	/**
	 * This variant leaves the project null, so the task lists resources without scoping them to a
	 * project.
	 */
	public GtsListResourcesTask createGtsListResourcesTask() {
		return new GtsListResourcesTask(logger, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel);
	}

	public GtsListResourcesTask createGtsListResourcesTask(@Nonnull GtsXmlProject project) {
		return new GtsListResourcesTask(project, logger, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel);
	}
}
