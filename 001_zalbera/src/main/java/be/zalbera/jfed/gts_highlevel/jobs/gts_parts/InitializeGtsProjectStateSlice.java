/*
 * Runs the setup step that creates a GTS project for the experiment and attaches it to the
 * experiment's GTS parts. It logs in first, but only when the model holds no credentials. It then
 * creates a project named after the experiment, with a generated VPN username and password, and
 * throws if either call does not succeed. The resulting project is wrapped in a container marked
 * for destruction on termination, and every GTS part receives that container and is set to
 * unallocated.
 */
package be.zalbera.jfed.gts_highlevel.jobs.gts_parts;

import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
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
     * Lengths passed to PasswordUtil.generatePassword, one for the full VPN password and one for
     * the generated suffix of the VPN username.
     */
    private static final int PASSWORD_LENGTH = 12;
    private static final int VPN_USERNAME_SUFFIX_LENGTH = 5;

    private final GtsModel model;
    private final GtsTaskFactory gtsTaskFactory;

    protected InitializeGtsProjectStateSlice(final Job<?> job,
                                             final GtsModel model,
                                             final GtsTaskFactory gtsTaskFactory) {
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
        /* Login */
        LOG.trace("Logging into GTS");

        // Credentials already held by the shared model skip the login call entirely.
        if (model.getCredentials() == null) {
            final GtsLoginState loginState = new GtsLoginState();
            setAndRunState(loginState);

            // TODO: Abnormal situations
            if (loginState.getStatus() != ExperimentTaskStatus.SUCCESS) {
                throw new GtsHighLevelException("Could not login", loginState.getTaskExecution().getException());
            }
        }

        /* Create Project */
        LOG.trace("Creating GTS project {}", experiment.getName());

        // The username is the experiment name, an underscore, then the output of
        // generatePassword(5), so an experiment named demo gets a username starting with demo_.
        final String vpnUsername = experiment.getName() + "_" + PasswordUtil.generatePassword(VPN_USERNAME_SUFFIX_LENGTH);
        final String vpnPassword = PasswordUtil.generatePassword(PASSWORD_LENGTH);
        final CreateGtsProjectState createGtsProjectState = new CreateGtsProjectState(experiment.getName(), vpnUsername, vpnPassword);
        setAndRunState(createGtsProjectState);

        // TODO: Abnormal situations
        if (createGtsProjectState.getStatus() != ExperimentTaskStatus.SUCCESS) {
            throw new GtsHighLevelException(String.format("Could not create a GTS project for experiment '%s'", experiment.getName()), createGtsProjectState.getTaskExecution().getException());
        }

        // The container is built only after creation succeeded, and it is passed true, which marks
        // it for destruction on termination as DestroyGtsProjectStateSlice asserts.
        final GtsExperimentPartsContainer experimentPartsContainer = new GtsExperimentPartsContainer(createGtsProjectState.getGtsProject(), true, model);
        // Every GtsExperimentPart in the experiment shares this one container, and parts of other
        // kinds are left untouched.
        experiment.getParts().stream()
                .filter(experimentPart -> experimentPart instanceof GtsExperimentPart)
                .forEach(experimentPart -> {
                    experimentPart.setContainer(experimentPartsContainer);

                    // TODO: a GtsExperimentPart can handle the allocate itself, just need to create a class extending ExperimentPartStateSlice that does the job?
                    experimentPart.setState(InternalState.UNALLOCATED);
                });

        // On success this returns null as the status, while every failure above leaves through an
        // exception instead.
        return null;
    }

    private final class GtsLoginState extends SingleCallState<GtsLoginTask> {
        protected GtsLoginState() {
            super("Logging into GTS", gtsTaskFactory.createLoginGtsTask());
        }
    }

    private final class CreateGtsProjectState extends SingleCallState<CreateGtsProjectTask> {
        protected CreateGtsProjectState(final String projectName, final String vpnUsername, final String password) {
            // The last argument is a one-element list holding only the model's username.
            super("Creating GTS Project '" + projectName + "'", gtsTaskFactory.createCreateGtsProjectTask(projectName, vpnUsername, password, Collections.singletonList(model.getUsername())));
        }

        public GtsXmlProject getGtsProject() {
            // Returns the project the create task produced; statefulRun calls this only after
            // checking that the create call succeeded.
            return task.getProject();
        }
    }
}
