/*
 * Runs one execute step of an experiment specification over SSH on every node of the slice's
 * request RSpec that the step must run on. The constructor builds one slice per node that has a
 * client_id and passes ESpecLogic.mustRunOn. Each slice gets an SSH client from the job and runs a
 * nested ExecuteState. That state builds a bash heredoc command with createSshCommand, runs it,
 * streams its output into the logs and reports the exit status to the ESpecLogger. The inner
 * classes share the outer executeSpec, remotePathResolver and eSpecLogger, and the outer
 * executeState fires one post-step event after all slices have run.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.espec.ESpecLogic;
import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeWithLogSpec;
import be.zalbera.ilabt.jfed.espec.util.ESpecLogger;
import be.zalbera.ilabt.jfed.espec.util.LimitedLiveLog;
import be.zalbera.ilabt.jfed.espec.util.LimitedLiveLogImpl;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.JobWithSshConnectionManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.SetupSoftwareExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.SlicedState;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateSlice;
import be.zalbera.ilabt.jfed.highlevel.util.ExternalFileUtil;
import be.zalbera.ilabt.jfed.highlevel.util.InputStreamToLogsThread;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class ExperimentSpecificationServicesSingleExecuteState
        extends SlicedState<ExperimentSpecificationServicesSingleExecuteState.ExperimentSpecificationServicesSingleExecuteStateSlice> {

    private static final Logger LOG = LoggerFactory.getLogger(ExperimentSpecificationServicesSingleExecuteState.class);

    public static final int MAX_EXECUTE_FINISHED_FILE_DETECTION_TRIES = 60;
    public static final int TIME_BETWEEN_FINISHED_FILE_DETECTION_TRIES_MS = 10 * 1000; // = 10s

    @Nonnull
    private final SetupSoftwareExperimentJob job;
    @Nonnull
    private final Experiment experiment;
    @Nonnull
    private final ExperimentSpecification experimentSpecification;
    @Nonnull
    private final ESpecBundle experimentSpecificationBundle;
    @Nonnull
    private final ESpecLogger eSpecLogger;
    @Nonnull
    private final List<ExperimentSpecificationServicesSingleExecuteStateSlice> slices;

    /**
     * Maps the execute spec and a node's client id to the remote executable path and the remote
     * log path; a null executable path is treated as fatal in ExecuteState.
     */
    @Nonnull
    private final RemotePathResolver remotePathResolver;

    @Nonnull
    private final ExecuteSpec executeSpec;

    /**
     * Throws RuntimeException when the experiment lacks a specification or its bundle; isInAnsible
     * is only checked by an assert, so it has no effect when assertions are disabled.
     */
    protected ExperimentSpecificationServicesSingleExecuteState(@Nonnull SetupSoftwareExperimentJob job, @Nonnull RemotePathResolver remotePathResolver, @Nonnull ExecuteSpec executeSpec, boolean isInAnsible) {
        super("ExperimentSpecification execute "+executeSpec.getDesc());
        this.job = job;
        this.experiment = job.getExperiment();
        this.eSpecLogger = job.getExperiment().getExperimentSpecificationLogger();
        this.remotePathResolver = remotePathResolver;
        this.executeSpec = executeSpec;

        if (experiment.getExperimentSpecification() == null)
            throw new RuntimeException("Internal error, ExperimentSpecificationServicesDirsAndUploadsState created for experiment without ExperimentSpecification");
        if (experiment.getExperimentSpecificationBundle() == null)
            throw new RuntimeException("Internal error, ExperimentSpecificationServicesDirsAndUploadsState created for experiment without ExperimentSpecification (bundle)");

        this.experimentSpecification = experiment.getExperimentSpecification();
        this.experimentSpecificationBundle = experiment.getExperimentSpecificationBundle();

        // Called before experiment.getSlice() is dereferenced below.
        experiment.requireSlice();

        slices = new ArrayList<>();

        assert (!isInAnsible) || (experimentSpecification.getAnsible() != null);

        RequestRspecSource requestRspecSource = experiment.getSlice().getRequestRspec();
        FXModelRspec model = requestRspecSource == null ? null : (FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX);
        // With assertions enabled a missing FX model fails here; without them the constructor
        // returns with an empty slice list, so the state runs nothing.
        assert (model != null);

        if (model == null) {
            LOG.warn("ExperimentSpecificationServicesSingleExecuteState will do nothing because there is no usable request RSpec");
            return;
        }

        for (FXRspecNode node: model.getNodes()) {
            String nodeId = node.getClientId();
            // Nodes without a client_id are skipped, because mustRunOn matches on that id and the
            // slice constructor throws IllegalStateException when it is null.
            if (nodeId != null) { //only add nodes with client as we need the client_id!!!
                if (ESpecLogic.mustRunOn(nodeId, node.getAnsibleGroups(), experimentSpecification, executeSpec))
                    slices.add(new ExperimentSpecificationServicesSingleExecuteStateSlice(job, node));
            }
        }
    }

    @Override
    @Nonnull
    protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
        // The slices run through SlicedState; the post-step event gets true only when the combined
        // status is exactly SUCCESS.
        ExperimentTaskStatus res = super.executeState(job);
        experiment.getExperimentSpecificationLogger().firePostExecuteStepAll(executeSpec, res== ExperimentTaskStatus.SUCCESS);
        return res;
    }

    /**
     * Returns the list built in the constructor itself, not a copy.
     */
    @Override
    public Collection<ExperimentSpecificationServicesSingleExecuteStateSlice> getSlices() {
        return slices;
    }

    /**
     * Runs the execute step on one node; the client id is captured once so later code can rely on
     * it being non-null.
     */
    public class ExperimentSpecificationServicesSingleExecuteStateSlice extends StateSlice {
        @Nonnull
        protected final SetupSoftwareExperimentJob setupSoftwareExperimentJob;
        @Nonnull
        protected final FXRspecNode node;
        @Nonnull
        protected final String clientId;

        public ExperimentSpecificationServicesSingleExecuteStateSlice(@Nonnull SetupSoftwareExperimentJob job, @Nonnull FXRspecNode node) {
            super(job);
            this.setupSoftwareExperimentJob = job;
            this.node = node;
            if (node.getClientId() == null)
                throw new IllegalStateException("Only nodes with a client_id can be used in an ExperimentSpecification");
            this.clientId = node.getClientId();
        }

        @Override
        public String getName() {
            return "ExperimentSpecification execute steps for node "+node.getClientId();
        }

        @Override
        public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
            // A missing SSH connection is an error, not a failure status: SshException is rethrown
            // as IllegalStateException, while a client that exists but is disconnected yields
            // FAILED without running anything.
            SSHClient ssh;
            try {
                ssh = setupSoftwareExperimentJob.getSSHClient(node, ExperimentSpecificationServicesSingleExecuteStateSlice.this);
            } catch (JobWithSshConnectionManager.SshException e) {
                throw new IllegalStateException("There is no SSH connection for node \""+clientId+"\" available", e);
            }

            if (!ssh.isConnected()) {
                // The message is set on the outer state, not on this slice.
                ExperimentSpecificationServicesSingleExecuteState.this.updateMessage("SSH connection is not connection: will abort execute.");
                return ExperimentTaskStatus.FAILED;
            }

            ExecuteState executeState = new ExecuteState(ssh);

            // Runs the nested state first; its status is read only after it has finished, and
            // every status other than SUCCESS maps to FAILED.
            setAndRunState(executeState);

            if (executeState.getStatus() != ExperimentTaskStatus.SUCCESS) {
                return ExperimentTaskStatus.FAILED;
            }

            return ExperimentTaskStatus.SUCCESS;
        }

        public class ExecuteState extends State {

            @Nonnull
            private final SSHClient ssh;

            protected ExecuteState(@Nonnull SSHClient ssh) {
                super("Executing "+executeSpec.getDesc()+" on "+node.getClientId());
                this.ssh = ssh;
            }

            @Override
            @Nonnull
            protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
                if (ssh == null)
                    throw new IllegalStateException("ssh == null");

                final String desc = executeSpec.getDesc();
                final ESpecLogger logger = eSpecLogger;

                long logId = ESpecLogger.getNextLogId();

                // Repeats the constructor's mustRunOn check as a guard; a slice should never exist
                // for a node that fails it.
                if (!ESpecLogic.mustRunOn(clientId, node.getAnsibleGroups(), experimentSpecification, executeSpec))
                    throw new IllegalStateException("BUG: execute " + desc + " does not need to be executed on this node (\"" + clientId + "\") (nodes="+executeSpec.getNodes()+")");

                final String remotePath = remotePathResolver.getRemotePath(executeSpec, clientId);
                // Before throwing, a fail event is fired with exit status -1 and no log path, so
                // listeners still see this run end.
                if (remotePath == null) {
                    eSpecLogger.firePostExecuteFail(logId, executeSpec, "not found", null, clientId, -1, "Did not find remote path of executable. Bug in execute step?", null);
                    LOG.error("Did not find remote path of executable. Bug in execute step?");
                    updateMessage("Did not find remote path of executable. Bug in execute step?");
                    throw new RuntimeException("Did not find remote path of executable. Bug in execute step?");
                }

                final String remoteLogPath = remotePathResolver.getRemoteLogPath(executeSpec, clientId);

                // A null pwd from the spec makes createSshCommand cd into the directory of the
                // executable; a null sudo flag falls back to the config default.
                final SshCommandAndLog commandAndLog = createSshCommand(remotePath, remoteLogPath, executeSpec, experimentSpecification, clientId, executeSpec.getPwd(), executeSpec.isSudo());

                try {
                    LOG.debug("ExperimentSpecification.execute is executing {} on {}", remotePath, node.getClientId());
                    LOG.debug("      command: {}", commandAndLog.getCommand());
                    // The live log is handed to firePreExecute before the command starts, so
                    // listeners can follow the output while it arrives; its limit is 1000000.
                    final LimitedLiveLog log = new LimitedLiveLogImpl(1000000);
                    eSpecLogger.firePreExecute(logId, executeSpec, remotePath, commandAndLog.getLogPath(), clientId, log);
                    final Integer reportedExitStatus;
                    // The session is closed by try-with-resources only after join has returned and
                    // the exit status has been read.
                    try (Session session = ssh.startSession()) {
                        final Session.Command c = session.exec(commandAndLog.getCommand());
                        // Two threads copy stdout at INFO and stderr at WARN into both LOG and the
                        // live log, each line prefixed with the step description.
                        new InputStreamToLogsThread(c.getInputStream(), LOG, Level.INFO, desc + "-OUTPUT: ", log).start();
                        new InputStreamToLogsThread(c.getErrorStream(), LOG, Level.WARN, desc + "-ERROR: ", log).start();
                        // Blocks until the remote command ends; only then is the exit status
                        // available.
                        c.join();
                        reportedExitStatus = c.getExitStatus();
                    }
                    // For example, a script exiting with 3 fires a fail event with 3 and returns
                    // FAILED; exit 0 fires the success event.
                    int exitStatus = reportedExitStatus == null ? -1 : reportedExitStatus;
                    // The real non-zero exit status is reported. -1 is used only where no exit
                    // status exists: path not found, no status reported, or an IOException.
                    if (exitStatus != 0) {
                        eSpecLogger.firePostExecuteFail(logId, executeSpec, remotePath, commandAndLog.getLogPath(), clientId, exitStatus, desc + " execution was unsuccessful. Aborting", null);
                        updateMessage(desc + " execution was unsuccessful. Aborting");
                        return ExperimentTaskStatus.FAILED;
                    }
                    eSpecLogger.firePostExecuteSuccess(logId, executeSpec, remotePath, commandAndLog.getLogPath(), clientId, exitStatus);
                } catch (IOException ex) {
                    eSpecLogger.firePostExecuteFail(logId, executeSpec, remotePath, commandAndLog.getLogPath(), clientId, -1, "Error while executing "+remotePath+" on "+node.getClientId(), ex);
                    LOG.error("Error while executing {} on {}", remotePath, node.getClientId(), ex);
                    updateMessage(String.format("Error while executing %s on %s: %s", remotePath, node.getClientId(), ex.getMessage()));
                    return ExperimentTaskStatus.FAILED;
                }

                return ExperimentTaskStatus.SUCCESS;
            }

        }
    }

    /**
     * Keeps the command text together with its log path, so the events report the same log path
     * the command writes to.
     */
    private static class SshCommandAndLog {
        @Nonnull
        private final String command;
        @Nullable
        private final String logPath;

        public SshCommandAndLog(@Nonnull String command, @Nullable String logPath) {
            this.command = command;
            this.logPath = logPath;
        }

        @Nonnull
        public String getCommand() {
            return command;
        }

        @Nullable
        public String getLogPath() {
            return logPath;
        }
    }

    /**
     * When pwd is null it is derived from remotePath with ExternalFileUtil.getPathOnly; the remote
     * path is then used as the base command itself.
     */
    public static SshCommandAndLog createSshCommand(@Nonnull String remotePath, @Nullable String remoteLogPath, @Nonnull UploadLikeWithLogSpec executeSpec, @Nonnull ExperimentSpecification experimentSpecification,
                                                    @Nonnull String clientId,
                                                    @Nullable String pwd, @Nullable Boolean useSudo) throws JFedException, InterruptedException {
        if (pwd == null)
            pwd = ExternalFileUtil.getPathOnly(remotePath);

        return new SshCommandAndLog(createSshCommand(remotePath, pwd, remoteLogPath, useSudo, experimentSpecification), remoteLogPath);
    }

    /**
     * Builds a bash script fed through a quoted heredoc: the first line picks plain bash or sudo
     * bash and where output goes, and the body holds an optional cd, the base command and the EOF
     * terminator. Because the delimiter is quoted, bash does not expand variables or substitutions
     * in the body.
     */
    public static String createSshCommand(@Nonnull String baseCommand, @Nullable String pwd, @Nullable String logPath, @Nullable Boolean useSudo, @Nonnull ExperimentSpecification experimentSpecification) {
        boolean localLogs = experimentSpecification.getConfig().isStoreLocalLogsByDefault();

        String sudoargs = "";
        // Holds "-u <user> " with a trailing space so it concatenates directly before "bash"; it
        // stays empty when no default sudo user is configured.
        if (experimentSpecification.getConfig().getDefaultSudoUser() != null)
            sudoargs += "-u " + experimentSpecification.getConfig().getDefaultSudoUser() + " ";

        // An explicit useSudo argument wins; only null falls back to the config default.
        if (useSudo == null)
            useSudo = experimentSpecification.getConfig().isUseSudoByDefault();

        String hereDocCommand = "<<'EOF'";

        String command;

        if (useSudo) {
            if (logPath!=null) {
                // With local logs, output also goes to the session's stdout through tee, so it
                // reaches the live log; pipefail makes the pipeline's exit status reflect a
                // failing script instead of tee's success. The tee runs under sudo but without the
                // -u arguments.
                if (localLogs)
                    command = "set -o pipefail; sudo "+sudoargs+"bash "+hereDocCommand+" 2>&1 | sudo tee " + logPath;
                else
                    command = "sudo "+sudoargs+"bash "+hereDocCommand+" > " + logPath + " 2>&1";
            } else {
                // Without a log path, local logs leave output on stdout; otherwise it is
                // discarded, so the stream threads receive nothing.
                if (localLogs)
                    command = "sudo "+sudoargs+"bash "+hereDocCommand;
                else
                    command = "sudo "+sudoargs+"bash "+hereDocCommand+" > /dev/null 2>&1";
            }
        } else {
            // Same four cases without sudo; here the log path is wrapped in single quotes.
            if (logPath!=null) {
                if (localLogs)
                    command = "set -o pipefail; bash "+hereDocCommand+" 2>&1 | tee '" + logPath + "'";
                else
                    command = "bash "+hereDocCommand+" > '" + logPath + "' 2>&1";
            } else {
                if (localLogs)
                    command = "bash "+hereDocCommand;
                else
                    command = "bash "+hereDocCommand+" > /dev/null 2>&1";
            }
        }

        //add start of heredoc
        command += "\n";

        //execute in correct directory
        if (pwd != null)
            command+="cd '"+pwd+"'\n";

        //add command that was used as base of command
        command += baseCommand+"\n";

        //add end of heredoc
        command += "EOF\n";

        return command;
    }
}
