/*
 * Creates a project on the reservation manager under a name that does not clash with existing
 * ones, then reads the project list back to capture the stored project. doGtsRMTask lists
 * projects, picks a free name with findNewProjectName, and builds the project with the VPN
 * credentials and user logins before adding it. If adding or the re-read fails, it attempts to
 * remove the project by that name and rethrows the original error, so getProject stays null after
 * a failed run.
 */
package be.zalbera.jfed.gts_highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.jfed.gts_highlevel.controller.GtsException;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManager;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManagerFactory;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;

import java.util.List;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateGtsProjectTask extends LoggedInGtsTask {

	private final static Logger LOG = LoggerFactory.getLogger(CreateGtsProjectTask.class);
	private final String projectName;
	private final String vpnUsername, vpnPassword;
	private final List<String> users;
	/**
	 * Set only once the created project is found in the re-read list, so it remains null before
	 * the task runs or when it fails.
	 */
	private GtsXmlProject project = null;

	CreateGtsProjectTask(String projectName, String vpnUsername, String vpnPassword, List<String> users, GtsReservationManagerFactory gtsReservationManagerFactory, Provider<GtsLoginTask> loginGtsTaskProvider, GtsModel gtsModel, JavaFXLogger logger) {
		super("Creating GTS project '" + projectName + "'", logger, gtsReservationManagerFactory, loginGtsTaskProvider, gtsModel);
		this.projectName = projectName;
		this.vpnUsername = vpnUsername;
		this.vpnPassword = vpnPassword;
		this.users = users;
	}

	@Override
	protected void doGtsRMTask(TaskExecution taskExecution, GtsReservationManager reservationManager) throws GtsException {
		List<GtsXmlProject> existingProjects = reservationManager.listProjects();

		String newProjectName = findNewProjectName(existingProjects, projectName);

		GtsXmlProject newProject = new GtsXmlProject();
		newProject.setId(newProjectName);
		newProject.setVpnUser(vpnUsername);
		newProject.setVpnPassword(vpnPassword);
		newProject.setUserLogins(users);
		try {
			LOG.trace("Creating new project '{}'", newProject);
			reservationManager.addProject(newProject);
			// The list is re-read rather than keeping newProject, so the manager's stored copy is
			// captured; a missing entry is treated as a failure and goes through the same
			// rollback.
			existingProjects = reservationManager.listProjects();
			project = existingProjects.stream().filter(ep -> newProjectName.equals(ep.getId()))
									  .findFirst()
									  .orElseThrow(() -> new GtsException("Could not find newly created project when querying all projects"));
			LOG.debug("Successfully created project {}", newProjectName);
		} catch (GtsException ex) {
			LOG.warn("Could not create new project {}. Performing cleanup.", newProjectName);
			try {
				// Rollback removes the project by name; any removal error is logged and swallowed,
				// so the exception that propagates is always the original ex.
				reservationManager.removeProject(newProjectName);
				LOG.info("Successfully removed project {} during rollback.", newProjectName);
			} catch (GtsException ex2) {
				LOG.info("Could not remove project {} during rollback. Creating it had probably failed too.", newProjectName, ex2);
			}
			throw ex;
		}
	}

	public GtsXmlProject getProject() {
		return project;
	}

	/**
	 * Tries the base name first, then appends _1, _2 and so on until no existing id matches. For
	 * example, with 'exp' and 'exp_1' already taken, the result is 'exp_2'.
	 */
	private static String findNewProjectName(List<GtsXmlProject> existingProjects, String projectName) {
		int suffix = 0;
		String newProjectName = projectName;
		while (containsProjectName(existingProjects, newProjectName)) {
			suffix++;
			newProjectName = projectName + "_" + suffix;
		}
		return newProjectName;
	}

	private static boolean containsProjectName(List<GtsXmlProject> projects, String newProjectName) {
		return projects.stream().anyMatch(gtsProject -> newProjectName.equals(gtsProject.getId()));
	}
}
