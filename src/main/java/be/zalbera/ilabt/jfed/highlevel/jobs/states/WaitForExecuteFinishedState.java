/*
 * Polls remote nodes over SSH until each execute-service's finished-file exists, with one slice
 * per node and service pair. The constructor reads the experiment's request RSpec, collects every
 * execute service that names a finished-file, and builds a slice for each. Each slice gets an SSH
 * client from the job, runs a nested wait state that repeatedly runs "test -f" on the quoted path,
 * and then has the job close that node's SSH connection. A slice's result is the status of its
 * nested wait state, which relies on the ssh field set just before it runs.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SetupSoftwareExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.SlicedState;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateSlice;
import be.zalbera.ilabt.jfed.highlevel.util.ExternalFileUtil;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.rspec.model.ExecuteService;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wait for execute-services to be finished by looking for a file on the remote node.
 */
public class WaitForExecuteFinishedState extends SlicedState<WaitForExecuteFinishedState.WaitForExecuteServiceStateSlice> {
    private static final Logger LOG = LoggerFactory.getLogger(WaitForExecuteFinishedState.class);

    /**
     * Together with the delay below, this gives at most 60 checks spaced 10 s apart, about ten
     * minutes per finished-file before timing out.
     */
    public static final int MAX_EXECUTE_FINISHED_FILE_DETECTION_TRIES = 60;
    public static final int TIME_BETWEEN_FINISHED_FILE_DETECTION_TRIES_MS = 10 * 1000;

    @Nonnull
    private final SetupSoftwareExperimentJob setupSoftwareExperimentJob;
    @Nonnull
    private final Experiment experiment;

    @Nonnull
    private final List<WaitForExecuteServiceStateSlice> slices;

    protected WaitForExecuteFinishedState(@Nonnull SetupSoftwareExperimentJob job) {
        super("Wait For Execute Finished");
        this.setupSoftwareExperimentJob = job;
        this.experiment = job.getExperiment();
        // Runs before getExecuteServicesToWaitFor, which reads experiment.getSlice() without a
        // null check.
        experiment.requireSlice();

        List<Pair<RspecNode, ExecuteService>> executeServices = getExecuteServicesToWaitFor(experiment);

        // The slice list is fixed here and keeps RSpec order: nodes in model order, then each
        // node's services in their own order.
        slices = executeServices.stream().map(p -> new WaitForExecuteServiceStateSlice(job, p.getKey(), p.getValue())).collect(Collectors.toList());
    }

    @Nonnull
    private static List<Pair<RspecNode, ExecuteService>> getExecuteServicesToWaitFor(Experiment experiment) {
        RequestRspecSource requestRspecSource = experiment.getSlice().getRequestRspec();
        ModelRspec model = requestRspecSource == null ? null : requestRspecSource.getModelRspec();
        // The assert only fires with assertions enabled; otherwise a missing model falls through
        // to the empty-list branch, so the state has no slices.
        assert model != null;
        if (model == null) {
            LOG.warn("ExecuteAnsibleServicesState will do nothing because there is no usable request RSpec");
            return Collections.emptyList();
        }

        List<Pair<RspecNode, ExecuteService>> res = new ArrayList<>();

        // Nodes without execute services, null entries and services with no finished-file are
        // skipped; a node with two qualifying services yields two pairs and so two slices.
        for (RspecNode node : model.getNodes()) {
            if (node.getExecuteServices() != null) {
                res.addAll(
                        node.getExecuteServices().stream()
                                .filter(Objects::nonNull)
                                .filter(es -> es.getFinishedFile() != null)
                                .map(es -> new Pair<>(node, es))
                                .collect(Collectors.toList()));
            }
        }

        return res;
    }

    /**
     * Check State if this job should do anything at all given a request-rspec
     * @param experiment experiment
     * @return true if something to do
     */
    public static boolean hasWaitForExecute(Experiment experiment) {
        // Re-reads the request RSpec on each call and applies the same filtering as the
        // constructor, so true means the state will have at least one slice.
        return !getExecuteServicesToWaitFor(experiment).isEmpty();
    }

    /**
     * Quote a path as a single POSIX shell word, keeping a leading "~/" so it still refers to the home directory.
     */
    private static String quoteShellPath(String path) {
        String prefix = "";
        String rest = path;
        if (path.startsWith("~/")) {
            prefix = "~/";
            rest = path.substring(2);
        }
        // Only the part after "~/" is quoted, so the shell still expands the tilde; each single
        // quote becomes '\'' to close, escape and reopen the quoting. Example: "~/my file's"
        // becomes ~/'my file'\''s' and "/tmp/done" becomes '/tmp/done'.
        return prefix + "'" + rest.replace("'", "'\\''") + "'";
    }

    @Override
    public Collection<WaitForExecuteServiceStateSlice> getSlices() {
        return slices;
    }

    public class WaitForExecuteServiceStateSlice extends StateSlice {
        @Nonnull
        protected final RspecNode node;
        @Nonnull
        protected final ExecuteService executeService;
        /**
         * Stays null until statefulRun assigns it; the nested wait state reads it directly.
         */
        @Nullable
        private SSHClient ssh = null;
        @Nullable
        private ExternalFileUtil externalFileUtil;

        public WaitForExecuteServiceStateSlice(@Nonnull Job<?> job, @Nonnull RspecNode node, @Nonnull ExecuteService executeService) {
            super(job);
            this.node = node;
            this.executeService = executeService;
        }

        @Override
        public String getName() {
            return "Waiting for ExecuteServices to finish on " + node.getClientId();
        }

        @Override
        public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
            try {
                // If the connection cannot be made, the slice fails without running the wait
                // state, and closeSSH is not called.
                ssh = setupSoftwareExperimentJob.getSSHClient(node, this);
            } catch (SetupSoftwareExperimentJob.SshException e) {
                LOG.warn("Aborting WaitForExecuteServiceStateSlice.statefulRun due to SSH comnection problem", e);
                return ExperimentTaskStatus.FAILED;
            }
            assert ssh != null;
            externalFileUtil = new ExternalFileUtil(ssh);

            WaitForExecuteServicesState waitState = new WaitForExecuteServicesState();
            try {
                // The finally also covers InterruptedException and JFedException thrown out of the
                // wait state.
                setAndRunState(waitState);
            } finally {
                // Runs whenever the wait state ends, whether it found the file, timed out or failed.
                setupSoftwareExperimentJob.closeSSH(node);
            }

            // The slice reports whatever the nested state returned: SUCCESS when the file was
            // found, FAILED on timeout or I/O error.
            return waitState.getStatus();
        }

        public class WaitForExecuteServicesState extends State {
            protected WaitForExecuteServicesState() {
                super("Waiting for execute-services to finish on " + node.getClientId());
            }

            @Override
            @Nonnull
            protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
                try {
                    // The constructor already filtered out services without a finished-file, so
                    // this branch only guards against that field changing later.
                    if (executeService.getFinishedFile() == null) {
                        LOG.warn("BUG: executeService.getFinishedFile() == null so nothing to do.");
                        return ExperimentTaskStatus.SUCCESS;
                    }
                    boolean fileFound = false;
                    int tries = 0;
                    LOG.debug("WaitForExecuteServicesState starts waiting for file \"" + executeService.getFinishedFile() + "\" to appear.");
                    // Stops as soon as one check succeeds or after
                    // MAX_EXECUTE_FINISHED_FILE_DETECTION_TRIES checks, whichever comes first.
                    while (!fileFound && tries < MAX_EXECUTE_FINISHED_FILE_DETECTION_TRIES) {
                        // "test -f" exits with status 0 when the file exists
                        Session session = ssh.startSession();
                        try {
                            // Each check opens a fresh session and closes it in the finally; join
                            // blocks until the remote command ends, and any non-zero exit status
                            // counts as not found.
                            Session.Command command = session.exec("test -f " + quoteShellPath(executeService.getFinishedFile()));
                            command.join();
                            fileFound = command.getExitStatus() == 0;
                        } finally {
                            session.close();
                        }
                        // The delay only follows a failed check, so a file found on the 3rd check
                        // returns after two sleeps (about 20 s); after the 60th failed check it
                        // still sleeps once more before reporting the timeout.
                        tries++;
                        if (!fileFound) {
                            updateMessage("Looked for '" + executeService.getFinishedFile() + "' " + tries + " times.");
                            // Interruption during the sleep leaves executeState, and statefulRun's
                            // finally still closes the SSH connection.
                            Thread.sleep(TIME_BETWEEN_FINISHED_FILE_DETECTION_TRIES_MS);
                        }
                    }
                    if (!fileFound) {
                        LOG.debug("WaitForExecuteServicesState stopped waiting: Timed out while waiting for file \"" + executeService.getFinishedFile() + "\" to appear.");
                        updateMessage("Timed out while waiting for finished-file '" + executeService.getFinishedFile() + "' to appear");
                        return ExperimentTaskStatus.FAILED;
                    } else {
                        LOG.debug("WaitForExecuteServicesState stopped waiting: Found finished-file \"" + executeService.getFinishedFile() + "\"");
                        updateMessage("Found finished-file '" + executeService.getFinishedFile() + "'");
                        return ExperimentTaskStatus.SUCCESS;
                    }
                } catch (IOException ex) {
                    LOG.error("Error while waiting for finished-files on {}", node.getClientId(), ex);
                    updateMessage("Error while waiting for finished-files on " + node.getClientId() + ": " + ex.getMessage());
                    return ExperimentTaskStatus.FAILED;
                }
            }
        }
    }
}
