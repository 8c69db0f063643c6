/*
 * Logs in through a login controller created for each run and publishes the resulting credentials
 * to the shared GtsModel, recording the time of that login. LoggedInGtsTask lists this task as its
 * prerequisite, and newExecutionNeeded tells callers whether the stored credentials must be
 * refreshed.
 */
package be.zalbera.jfed.gts_highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.jfed.gts_highlevel.controller.GtsException;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.controller.LoginController;
import be.zalbera.jfed.gts_highlevel.controller.LoginControllerFactory;
import be.zalbera.jfed.gts_highlevel.model.GtsCredentials;

import java.time.Duration;
import java.time.Instant;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GtsLoginTask extends GtsTask {

	/**
	 * Credentials count as stale once this much time has passed since the last successful login on
	 * this instance.
	 */
	private static final Duration MAX_CREDENTIAL_LIFETIME = Duration.ofMinutes(10);

	private final LoginControllerFactory loginControllerFactory;
	private final GtsModel gtsModel;
	private final JavaFXLogger logger;
	private GtsCredentials gtsCredentials = null;
	private Instant lastExecution = null;

	@Inject
	GtsLoginTask(LoginControllerFactory loginControllerFactory, GtsModel gtsModel, JavaFXLogger logger) {
		super("GTS Login");
		this.loginControllerFactory = loginControllerFactory;
		this.gtsModel = gtsModel;
		this.logger = logger;
	}

	@Override
	protected void doGtsTask(TaskExecution taskExecution) throws GtsException {
		LoginController loginController = getLoginController(taskExecution);
		gtsCredentials = loginController.login();
		gtsModel.setCredentials(gtsCredentials);
		// The timestamp is recorded only after login and setCredentials both succeed, so a failed
		// login leaves the previous timestamp in place.
		lastExecution = Instant.now();
	}

	private LoginController getLoginController(TaskExecution taskExecution) {
		return loginControllerFactory.createLoginController(JavaFXLogger.wrap(logger, taskExecution));
	}

	public GtsCredentials getGtsCredentials() {
		return gtsCredentials;
	}

	/**
	 * Returns true when the model has no credentials, when no login has completed on this
	 * instance, or when more than ten minutes have passed. For example, a login 11 minutes ago
	 * yields true, while one 9 minutes ago yields false if the model still holds credentials.
	 */
	public boolean newExecutionNeeded() {
		return gtsModel.getCredentials() == null
			|| lastExecution == null
			|| (Duration.between(lastExecution, Instant.now())
						.compareTo(MAX_CREDENTIAL_LIFETIME) > 0);
	}
}
