/*
 * Base class for tasks that need an authenticated reservation manager. It declares the login task
 * as its only prerequisite. When run, it builds a reservation manager from the credentials in the
 * shared GtsModel and hands it to the subclass's doGtsRMTask, so the login task must have filled
 * the model first.
 */
package be.zalbera.jfed.gts_highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.jfed.gts_highlevel.controller.GtsException;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManager;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManagerFactory;

import java.util.Collections;
import java.util.List;

import javax.inject.Provider;

public abstract class LoggedInGtsTask extends GtsTask {
	private final JavaFXLogger logger;
	private final GtsReservationManagerFactory gtsReservationManagerFactory;
	private final Provider<GtsLoginTask> loginGtsTaskProvider;
	protected final GtsModel gtsModel;

	public LoggedInGtsTask(String name, JavaFXLogger logger, GtsReservationManagerFactory gtsReservationManagerFactory, Provider<GtsLoginTask> loginGtsTaskProvider, GtsModel gtsModel) {
		super(name);
		this.logger = logger;
		this.gtsReservationManagerFactory = gtsReservationManagerFactory;
		this.loginGtsTaskProvider = loginGtsTaskProvider;
		this.gtsModel = gtsModel;
	}

	@Override
	protected final void doGtsTask(TaskExecution taskExecution) throws GtsException {
		// This check only runs when the JVM has assertions enabled.
		assert gtsModel.getCredentials() != null;

		// A new manager is built on every run, with its logging routed through this execution, so
		// credentials the login task has refreshed in the model are picked up each time.
		GtsReservationManager reservationManager = gtsReservationManagerFactory.createGtsReservationManager(gtsModel.getCredentials(), JavaFXLogger.wrap(logger, taskExecution));
		doGtsRMTask(taskExecution, reservationManager);
	}

	protected abstract void doGtsRMTask(TaskExecution taskExecution, GtsReservationManager reservationManager) throws GtsException;

	/**
	 * Returns a one-element list holding whatever instance the provider supplies.
	 */
	public List<Task> initDependsOn() {
		return Collections.singletonList(loginGtsTaskProvider.get());
	}

}
