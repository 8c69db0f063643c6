/*
 * Job step that sets up an experiment's GTS project. It logs into GTS unless the model already has
 * credentials, generates a VPN username and password, creates a project named after the experiment
 * and passes the model's username as a one-element list. It then attaches one new container for
 * that project to every GTS part of the experiment and marks each of those parts unallocated. Each
 * remote call runs as a single-call state, and a call that does not end in SUCCESS becomes a
 * GtsHighLevelException carrying the task's exception.
 */
package be.zalbera.jfed.gts_highlevel.jobs.gts_parts;

import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleCallState;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateSlice;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.jfed.gts_highlevel.GtsHighLevelException;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;
import be.zalbera.jfed.gts_highlevel.tasks.CreateGtsProjectTask;
import be.zalbera.jfed.gts_highlevel.tasks.GtsLoginTask;
import be.zalbera.jfed.gts_highlevel.tasks.GtsTaskFactory;
import be.zalbera.jfed.gts_highlevel.util.PasswordUtil;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitializeGtsProjectStateSlice extends StateSlice {
    private static final Logger LOG = LoggerFactory.getLogger(InitializeGtsProjectStateSlice.class);
    /**
     * Lengths passed to PasswordUtil.generatePassword: twelve characters for the VPN password and
     * five for the random username suffix.
     */
    private static final int PASSWORD_LENGTH = 12;
    private static final int VPN_USERNAME_SUFFIX_LENGTH = 5;
    private final GtsModel model;
    private final GtsTaskFactory gtsTaskFactory;

    /**
     * @param job is the current job
     */
    protected InitializeGtsProjectStateSlice(Job<?> job, GtsModel model, GtsTaskFactory gtsTaskFactory) {
        super(job);
        this.model = model;
        this.gtsTaskFactory = gtsTaskFactory;
    }

    @Override
    public String getName() {
        return "Creating GTS Project";
    }

    @Override
    public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {

        LOG.trace("Logging into GTS");
        // Log in first if there are no credentials yet
        if (model.getCredentials() == null) {
            GtsLoginState loginState = new GtsLoginState();
            setAndRunState(loginState);
            // A failed login stops the slice before any project is created.
            if (loginState.getStatus() != ExperimentTaskStatus.SUCCESS) {
                throw new GtsHighLevelException("Could not login", loginState.getTaskExecution().getException());
            }
        }

        LOG.trace("Creating GTS project {}", experiment.getName());
        // Generate a VPN username and password for the new project
        String vpnUsername = experiment.getName() + "_" + PasswordUtil.generatePassword(VPN_USERNAME_SUFFIX_LENGTH);
        String vpnPassword = PasswordUtil.generatePassword(PASSWORD_LENGTH);

        CreateGtsProjectState createGtsProjectState = new CreateGtsProjectState(experiment.getName(), vpnUsername, vpnPassword);
        setAndRunState(createGtsProjectState);
        // On failure no container is made, so the GTS parts keep their earlier container and
        // state.
        if (createGtsProjectState.getStatus() != ExperimentTaskStatus.SUCCESS) {
            throw new GtsHighLevelException(String.format("Could not create a GTS project for experiment '%s'", experiment.getName()), createGtsProjectState.getTaskExecution().getException());
        }

        // The container reads the project's id, so a null project from the task fails here with a
        // NullPointerException.
        GtsExperimentPartsContainer experimentPartsContainer = new GtsExperimentPartsContainer(createGtsProjectState.getGtsProject(), true, model); // The project is to be destroyed when the experiment terminates
        // One container instance is shared by all GTS parts, and parts of other kinds are left
        // untouched.
        experiment.getParts().stream()
                .filter(experimentPart -> experimentPart instanceof GtsExperimentPart)
                .forEach(experimentPart -> {
                    experimentPart.setContainer(experimentPartsContainer);
                    experimentPart.setState(InternalState.UNALLOCATED);
                });

        // Returns null rather than a status; failures are reported only through the exceptions
        // above.
        return null;
    }

    private final class GtsLoginState extends SingleCallState<GtsLoginTask> {

        protected GtsLoginState() {
            super("Logging into GTS", gtsTaskFactory.createLoginGtsTask());
        }
    }

    private final class CreateGtsProjectState extends SingleCallState<CreateGtsProjectTask> {

        protected CreateGtsProjectState(String projectName, String vpnUsername, String vpnPassword) {
            // The model's username is read when this state is built, which in statefulRun is after
            // the login step.
            super("Creating GTS Project '" + projectName + "'", gtsTaskFactory.createCreateGtsProjectTask(projectName, vpnUsername, vpnPassword, Collections.singletonList(model.getUsername())));
        }

        public GtsXmlProject getGtsProject() {
            // statefulRun reads this only after the state has run with SUCCESS.
            return task.getProject();
        }
    }
}
