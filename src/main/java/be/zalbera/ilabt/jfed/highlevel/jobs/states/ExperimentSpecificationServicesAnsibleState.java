/*
 * Runs an experiment specification's Ansible services on one remote Ansible node over SSH. The
 * outer state finds that node in the request RSpec and exposes a single slice. The slice connects
 * to the node and resolves the remote Ansible content directory. It then runs sub-states in a
 * fixed order: prepare the directory by uploading inventory and key files built from the manifest,
 * run one galaxy install per galaxy spec, then one playbook run per playbook spec. Their statuses
 * are folded into the worst one, and the SSH connection is closed and the post-Ansible event is
 * fired even when a sub-state throws.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.espec.ESpecLogic;
import be.zalbera.ilabt.jfed.espec.model.AnsibleGalaxySpec;
import be.zalbera.ilabt.jfed.espec.model.AnsibleHostSpec;
import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.AnsibleSpec;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.parser.ESpecConstants;
import be.zalbera.ilabt.jfed.espec.parser.ESpecDefaults;
import be.zalbera.ilabt.jfed.espec.util.ChModPermissionsUtil;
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
import be.zalbera.ilabt.jfed.highlevel.util.StringMemorySourceFile;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.util.AnsibleFileWriter;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.TransportException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * A sliced state with exactly one slice. Every field is set in the constructor and never
 * reassigned, so the inner slice and its sub-states read them freely through the enclosing
 * instance.
 */
public class ExperimentSpecificationServicesAnsibleState extends SlicedState<ExperimentSpecificationServicesAnsibleState.ExperimentSpecificationServicesAnsibleStateSlice> {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentSpecificationServicesAnsibleState.class);

    @Nonnull
    private final SetupSoftwareExperimentJob job;
    @Nonnull
    private final Experiment experiment;
    @Nonnull
    private final ExperimentSpecification experimentSpecification;
    @Nonnull
    private final GeniUserProvider geniUserProvider;
    @Nonnull
    private final RemotePathResolver remotePathResolver;
    @Nonnull
    private final AnsibleSpec ansibleSpec;
    @Nonnull
    private final ESpecLogger eSpecLogger;

    /**
     * True for every host type except LOCAL, derived from the Ansible host spec.
     */
    private final boolean useRemoteAnsibleNode;
    @Nonnull
    private final String ansibleNodeClientId;
    @Nonnull
    private final RspecNode ansibleNode;

    /**
     * Built once in the constructor as an immutable singleton list; getSlices returns this same
     * list each time.
     */
    @Nonnull
    private final List<ExperimentSpecificationServicesAnsibleStateSlice> slices;

    /**
     * Fails fast on several preconditions. The experiment specification must be present, the host
     * node name must be set, the request RSpec must parse, and it must contain a node with that
     * client id. A missing specification or node name throws IllegalStateException; the rest throw
     * RuntimeException.
     */
    protected ExperimentSpecificationServicesAnsibleState(
            @Nonnull SetupSoftwareExperimentJob job,
            @Nonnull GeniUserProvider geniUserProvider,
            @Nonnull RemotePathResolver remotePathResolver,
            @Nonnull AnsibleSpec ansibleSpec) {
        super("Execute ansible services");

        this.job = job;
        this.geniUserProvider = geniUserProvider;
        this.remotePathResolver = remotePathResolver;
        this.ansibleSpec = ansibleSpec;

        experiment = job.getExperiment();
        if (null == job.getExperiment().getExperimentSpecification())
            throw new IllegalStateException("job.getExperiment().getExperimentSpecification() is null");
        experimentSpecification = job.getExperiment().getExperimentSpecification();
        eSpecLogger = experiment.getExperimentSpecificationLogger();

        experiment.requireSlice();

        // Only checked when JVM assertions are enabled; the constructor does not rely on it
        // otherwise.
        assert ESpecLogic.hasAnsibleNode(experimentSpecification);

        this.useRemoteAnsibleNode = (ansibleSpec.getAnsibleHostSpec().getHostType() != AnsibleHostSpec.HostType.LOCAL);
        if (!useRemoteAnsibleNode)
            throw new RuntimeException("LOCAL ansible execute is not yet implemented.");

        // Get ansible node clientId from request rspec
        if (null == ansibleSpec.getAnsibleHostSpec().getNodeName())
            throw new IllegalStateException("ansible node name should be set");
        assert null != experiment.getNewRequestRspecSource();
        // The null guard stays in place because the assert above may be disabled. A missing source
        // then falls through to the logged RuntimeException below instead of a
        // NullPointerException.
        final ModelRspec request = (null == experiment.getNewRequestRspecSource()) ? null : experiment.getNewRequestRspecSource().getModelRspec();
        if (request == null) {
            String err = "Cannot find ansible node because parsing request rspec failed";
            LOG.error(err);
            throw new RuntimeException(err);
        }
        // The host spec's node name is matched against client ids, so it must equal the node's
        // client_id in the request RSpec. A node without a client id is rejected just like a
        // missing one.
        final RspecNode ansibleNode = request.getNodeByClientId(ansibleSpec.getAnsibleHostSpec().getNodeName());
        if ((ansibleNode == null) || (null == ansibleNode.getClientId())) {
            String err = "Cannot find ansible node \"" + ansibleSpec.getAnsibleHostSpec().getNodeName() + "\" in request rspec";
            LOG.error(err);
            throw new RuntimeException(err);
        } else {
            this.ansibleNode = ansibleNode;
            ansibleNodeClientId = ansibleNode.getClientId();
        }

        // The only slice is created here. It receives the same node that was stored in the field
        // above.
        slices = Collections.singletonList(
                new ExperimentSpecificationServicesAnsibleStateSlice(job,
                        ansibleNode,
                        ansibleSpec));
    }

    @Override
    public Collection<ExperimentSpecificationServicesAnsibleStateSlice> getSlices() {
        return slices;
    }

    /**
     * Inner class of the state, so its methods use the outer remotePathResolver, eSpecLogger,
     * experiment and ansibleNodeClientId. Each sub-state is itself an inner class of this slice
     * and shares its ansibleDirPath and command names.
     */
    public class ExperimentSpecificationServicesAnsibleStateSlice extends StateSlice {
        @Nonnull
        protected final SetupSoftwareExperimentJob setupSoftwareExperimentJob;
        @Nonnull
        protected final RspecNode ansibleNode;
        @Nonnull
        protected final AnsibleSpec ansibleSpec;

        @Nonnull
        private String galaxyCommand;
        @Nonnull
        private String playbookCommand;

        /**
         * Null until statefulRun resolves it. Sub-states read it in their names and paths, so they
         * must be created only after statefulRun sets it.
         */
        private String ansibleDirPath;

        public ExperimentSpecificationServicesAnsibleStateSlice(
                @Nonnull SetupSoftwareExperimentJob job,
                @Nonnull RspecNode ansibleNode,
                @Nonnull AnsibleSpec ansibleSpec) {
            super(job);

            this.setupSoftwareExperimentJob = job;

            this.ansibleNode = ansibleNode;
            this.ansibleSpec = ansibleSpec;
            // When the host spec gives no command, the plain names "ansible-galaxy" and
            // "ansible-playbook" are used. These strings are put at the start of every remote
            // command line.
            this.galaxyCommand = ansibleSpec.getAnsibleHostSpec().getGalaxyCommand() == null ? "ansible-galaxy" : ansibleSpec.getAnsibleHostSpec().getGalaxyCommand();
            this.playbookCommand = ansibleSpec.getAnsibleHostSpec().getPlaybookCommand() == null ? "ansible-playbook" : ansibleSpec.getAnsibleHostSpec().getPlaybookCommand();
        }

        @Override
        public String getName() {
            return "Ansible on " + ansibleNode.getClientId();
        }

        /**
         * Returns the worst status of all sub-states. If no SSH client can be obtained, it returns
         * FAILED without firing any Ansible events. An unknown content dir throws before
         * firePreAnsible, so pre and post events are only fired as a pair.
         */
        @Override
        public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
            // ssh-connect ANSIBLE node, if not yet connected
            // make sure correct ssh keys, along with ssh config if needed, are present on ansible node
            // send ansible files to ANSIBLE node
            // execute galaxy files
            // execute playbooks
            // disconnect ansible node
            final SSHClient ssh;
            try {
                ssh = this.setupSoftwareExperimentJob.getSSHClient(ansibleNode, this);
            } catch (JobWithSshConnectionManager.SshException e) {
                LOG.warn("Aborting ExecuteAnsibleServiceStateSlice.statefulRun due to SSH comnection problem", e);
                return ExperimentTaskStatus.FAILED;
            }
            assert null != ssh;

            new ExternalFileUtil(ssh);

            final String ansibleDirContentPath = remotePathResolver.getRemotePath(ESpecConstants.DirContent.ANSIBLE, ansibleNodeClientId);
            if (null == ansibleDirContentPath)
                throw new IllegalStateException("Unknown ansible content dir");
            // The trailing slash lets file names be appended directly, e.g. "/tmp/ansible" becomes
            // "/tmp/ansible/" and "hosts" then yields "/tmp/ansible/hosts".
            this.ansibleDirPath = ensureEndsWithSlash(ansibleDirContentPath);

            eSpecLogger.firePreAnsible();

            // The initial FAILED is overwritten by the preparation status, then combined with each
            // later status through worstOf. A failed step does not stop the loops, so galaxy and
            // playbooks still run. For example, preparation SUCCESS, galaxy FAILED, playbook
            // SUCCESS gives FAILED.
            ExperimentTaskStatus worstStatus = ExperimentTaskStatus.FAILED;
            // Stays false if any setAndRunState call throws. In that case the post event reports
            // failure even though worstStatus may still read SUCCESS.
            boolean allStepsRan = false;
            try {
                final PrepareAnsibleDirState prepareAnsibleDirState = new PrepareAnsibleDirState(ssh);
                setAndRunState(prepareAnsibleDirState);
                worstStatus = prepareAnsibleDirState.getStatus();
                for (AnsibleGalaxySpec gs : ansibleSpec.getAnsibleGalaxySpecs()) {
                    final RunGalaxyState executeGalaxyState = new RunGalaxyState(gs, ssh);
                    setAndRunState(executeGalaxyState);
                    worstStatus = ExperimentTaskStatus.worstOf(worstStatus, executeGalaxyState.getStatus());
                }
                for (AnsiblePlaybookSpec pbs : ansibleSpec.getAnsiblePlaybookSpecs()) {
                    final ExecutePlayBookState executePlayBookState = new ExecutePlayBookState(pbs, ssh);
                    setAndRunState(executePlayBookState);
                    worstStatus = ExperimentTaskStatus.worstOf(worstStatus, executePlayBookState.getStatus());
                }
                allStepsRan = true;
            } finally {
                // disconnect ANSIBLE, also when a sub-state throws
                setupSoftwareExperimentJob.closeSSH(ansibleNode);

                // Reports overall success only when every step, including the preparation, ran and
                // ended in SUCCESS.
                eSpecLogger.firePostAnsibleAll(allStepsRan && worstStatus == ExperimentTaskStatus.SUCCESS);
            }

            return worstStatus;
        }

        /**
         * Builds the Ansible files from the slice manifest and the experiment's key pair, then
         * uploads them into ansibleDirPath.
         */
        public class PrepareAnsibleDirState extends State {
            @Nonnull
            private final SSHClient ssh;

            /**
             * The manifest is checked here as well, so a missing or empty manifest throws while
             * statefulRun builds the sub-state. That is inside its try block, so the finally there
             * still closes SSH and fires the post event.
             */
            protected PrepareAnsibleDirState(@Nonnull SSHClient ssh) {
                super("Preparing ansible dir '" + ansibleDirPath + "'");
                this.ssh = ssh;

                // make sure that there is a non-empty manifest
                if (experiment.getSlice().getManifestRspec() == null)
                    throw new IllegalStateException("Cannot prepare ansible node because there is no manifest RSpec.");
                final String manifestString = experiment.getSlice().getManifestRspec().getRspecXmlString();
                if (manifestString == null || manifestString.isEmpty()) {
                    throw new IllegalStateException("Cannot prepare ansible node because there is an empty manifest RSpec.");
                }

            }

            @Nonnull
            @Override
            protected ExperimentTaskStatus executeState(@Nonnull Job<?> job) throws InterruptedException, JFedException {
                // prepare Ansible dir
                // (complete manifest along with full ssh key info)
                // write manifest to inventory file and the other ansible files, and upload them to ansible dir

                // get (latest!) manifest from experiment
                final KeyPair ansibleKeyPair = experiment.getKeypairs().values().iterator().next(); // uses the first key
                // The manifest is read again at execution time rather than reusing the
                // constructor's check, so the latest manifest of the slice is the one written out.
                if (experiment.getSlice().getManifestRspec() == null)
                    throw new IllegalStateException("Cannot prepare ansible node because there is no manifest RSpec.");

                final String manifestString = experiment.getSlice().getManifestRspec().getRspecXmlString();
                if (manifestString == null || manifestString.isEmpty()) {
                    throw new IllegalStateException("Cannot prepare ansible node because there is an empty manifest RSpec.");
                }

                // The last argument is the resource name taken from the logged-in user's URN. The
                // private and public keys come from the pair chosen above.
                final AnsibleFileWriter ansibleFileWriter = AnsibleFileWriter.createWithCopiedPrivateKey(
                        new BasicStringRspec(manifestString), // make sure the real manifest object is not changed/used by ansibleFileWriter. So use a copy
                        ansibleKeyPair.getPrivate(),
                        ansibleKeyPair.getPublic(),
                        geniUserProvider.getLoggedInGeniUser(),
                        null, // proxyUser
                        geniUserProvider.getLoggedInGeniUser().getUserUrn().getResourceName());

                // The Ansible node's own client id is handed to the writer as excluded. Extra
                // groups are only added when the spec defines them.
                ansibleFileWriter.addExcludedClientId(ansibleNodeClientId);
                if (ansibleSpec.getGroups() != null) {
                    ansibleFileWriter.addExtraGroups(ansibleSpec.getGroups());
                }

                List<AnsibleFileWriter.AnsibleFileInfo> ansibleFiles = ansibleFileWriter.getFilesToWrite(false);

                // write inventory-file: the modified manifest with user info
                // files are uploaded with SCP, private files are then restricted using SFTP chmod and a remote chmod

                try (SFTPClient sftpClient = ssh.newSFTPClient()) {
                    for (AnsibleFileWriter.AnsibleFileInfo ansibleFileInfo : ansibleFiles) {
                        // Relies on ansibleDirPath ending in a slash, which statefulRun
                        // guarantees.
                        final String fullPath = ansibleDirPath + ansibleFileInfo.getFilename();
                        try {
                            ssh.newSCPFileTransfer().upload(
                                    new StringMemorySourceFile(ansibleFileInfo.getFilename(), ansibleFileInfo.getContent()),
                                    fullPath);
                            // Private files are restricted to owner-read twice, first through SFTP
                            // chmod and then through a remote chmod command. Any IOException on
                            // one file stops the remaining uploads and returns FAILED with a
                            // message naming the path and node.
                            if (ansibleFileInfo.isPrivateFile()) {
                                sftpClient.chmod(fullPath, ChModPermissionsUtil.toMask("u=r"));
                                try (Session chmodSession = ssh.startSession()) {
                                    // join waits for the remote chmod to finish before the next
                                    // file is uploaded.
                                    chmodSession.exec("chmod u=r " + fullPath).join();
                                }
                            }
                        } catch (IOException ex) {
                            LOG.error("Error while uploading inventory-file to {} on {}", fullPath, ansibleNodeClientId, ex);
                            updateMessage(String.format("Error while uploading inventory-file to %s on %s: %s", fullPath, ansibleNodeClientId, ex.getMessage()));
                            return ExperimentTaskStatus.FAILED;
                        }
                    }
                } catch (IOException ex) {
                    LOG.error("Error while initialising SFTP client for ansible preparations", ex);
                    updateMessage(String.format("Error while initialising SFTP client for ansible preparations: %s", ex.getMessage()));
                    return ExperimentTaskStatus.FAILED;
                }

                return ExperimentTaskStatus.SUCCESS;
            }
        }

        /**
         * Installs the roles listed in one galaxy requirements file on the Ansible node. Unlike
         * playbooks, it fires no eSpecLogger events.
         */
        public class RunGalaxyState extends State {
            @Nonnull
            private final AnsibleGalaxySpec galaxySpec;
            @Nonnull
            private final SSHClient ssh;

            protected RunGalaxyState(@Nonnull AnsibleGalaxySpec galaxySpec, @Nonnull SSHClient ssh) {
                super("Running galaxy requirements '" + galaxySpec.getDesc() + "'");
                this.galaxySpec = galaxySpec;
                this.ssh = ssh;
            }

            @Nonnull
            @Override
            protected ExperimentTaskStatus executeState(@Nonnull Job<?> job) throws InterruptedException, JFedException {
                // execute:
                //  <galaxyCommand> install -r <galaxyFile> -p roles

                try {
                    // get path of galaxy requirements file
                    final String path = remotePathResolver.getRemotePath(galaxySpec, ansibleNodeClientId);
                    if (null == path) {
                        // should not happen!
                        final String err = "Did not find remote path of ansible galaxy requirements. Bug in ansible step?";
                        LOG.error(err);
                        updateMessage(err);
                        throw new RuntimeException(err);
                    }

                    final LimitedLiveLog liveLog = new LimitedLiveLogImpl();

                    // Three cases: the user gave a log, so the resolver supplies its remote path;
                    // no log but the config stores remote logs by default, so a path is derived
                    // from the requirements path; otherwise null, meaning no log file.
                    String logPath;
                    if (null == galaxySpec.getLog()) {
                        // no user-specified log path
                        if (experimentSpecification.getConfig().isStoreRemoteLogsByDefault())
                            logPath = ESpecDefaults.deriveAutomaticGalaxyLogFile(path);
                        else
                            logPath = null; // no per-default-logs-file
                    } else {
                        // user-specified log path
                        logPath = remotePathResolver.getRemoteLogPath(galaxySpec, ansibleNodeClientId);
                    }

                    // For example, the default command with path "/d/ansible/req.yml" gives
                    // "ansible-galaxy install -r /d/ansible/req.yml -p roles". The roles path
                    // stays relative.
                    final String galaxyCommandString = String.format(
                            "%s install -r %s -p roles",
                            galaxyCommand,
                            path);

                    LOG.debug("Executing galaxy command: " + galaxyCommandString);
                    final String command = ExperimentSpecificationServicesSingleExecuteState.createSshCommand(
                            galaxyCommandString,
                            ansibleDirPath,
                            logPath,
                            false,
                            experimentSpecification);
                    LOG.debug("Actual SSH exec command: " + command);
                    // Both forwarding threads start before join, so stdout and stderr are drained
                    // into LOG and the live log while the command runs.
                    final Session.Command c = ssh.startSession().exec(command);

                    // forward output and errors to the logs
                    new InputStreamToLogsThread(c.getInputStream(), LOG, Level.INFO, "GALAXY-OUTPUT: ", liveLog).start();
                    new InputStreamToLogsThread(c.getErrorStream(), LOG, Level.WARN, "GALAXY-ERROR: ", liveLog).start();

                    // The exit status is only read after join and close, once the remote command
                    // has ended.
                    c.join();
                    c.close();
                    if (c.getExitStatus() != 0) { // non-zero = fail
                        updateMessage("ansible-galaxy execution was unsuccessful. Aborting");
                        return ExperimentTaskStatus.FAILED;
                    }
                } catch (TransportException | ConnectionException e) {
                    throw new JFedException("SSH-exception while executing ansible: " + e.getMessage(), e);
                }
                return ExperimentTaskStatus.SUCCESS;
            }
        }

        /**
         * Runs one playbook on the Ansible node. It fires a pre-playbook event, then exactly one
         * success or fail event, all sharing the same log id.
         */
        public class ExecutePlayBookState extends State {
            @Nonnull
            private final AnsiblePlaybookSpec playbook;
            @Nonnull
            private final SSHClient ssh;

            protected ExecutePlayBookState(@Nonnull AnsiblePlaybookSpec playbook, @Nonnull SSHClient ssh) {
                super("Executing ansible-playbook '" + playbook.getDesc() + "'");
                this.playbook = playbook;
                this.ssh = ssh;
            }

            @Nonnull
            @Override
            protected ExperimentTaskStatus executeState(@Nonnull Job<?> job) throws InterruptedException, JFedException {
                // get path of playbook file
                final String path = remotePathResolver.getRemotePath(playbook, ansibleNodeClientId);
                final ESpecLogger eSpecLogger = ExperimentSpecificationServicesAnsibleState.this.eSpecLogger;
                // The id is taken before the path check, so even the missing-path failure event
                // carries an id. The same id later pairs the pre and post events.
                final long logId = ESpecLogger.getNextLogId();
                if (null == path) {
                    // should not happen!
                    final String err = "Did not find remote path of ansible playbook. Bug in ansible step?";
                    LOG.error(err);
                    updateMessage(err);
                    // "not found" is passed in place of the missing path. The RuntimeException
                    // that follows escapes to statefulRun, whose finally still closes SSH.
                    eSpecLogger.firePostAnsiblePlaybookFail(logId, playbook, "not found", null, ansibleNodeClientId, err, null);
                    throw new RuntimeException(err);
                }
                final LimitedLiveLog liveLog = new LimitedLiveLogImpl();

                // Same three-way choice as for galaxy: user log path, derived default when remote
                // logs are stored by default, or null for no log file.
                String logPath;
                if (null == playbook.getLog()) {
                    // no user-specified log path
                    if (experimentSpecification.getConfig().isStoreRemoteLogsByDefault())
                        logPath = ESpecDefaults.deriveAutomaticPlaybookLogFile(path);
                    else
                        logPath = null; // no per-default-logs-file for playbooks
                } else {
                    // user-specified log path
                    logPath = remotePathResolver.getRemoteLogPath(playbook, ansibleNodeClientId);
                }
                // The live log given here is the one the output threads fill below, so listeners
                // can follow the playbook output as it arrives.
                eSpecLogger.firePreAnsiblePlaybook(logId, playbook, path, logPath, ansibleNodeClientId, liveLog);

                try {
                    String arguments = "";

                    arguments += path;
                    // The verbosity flag gets one "v" per debug level, e.g. level 3 appends "
                    // -vvv".
                    if (playbook.isDebug()) {
                        arguments += " -";
                        for (int i = 0; i < playbook.getDebug(); i++)
                            arguments += "v";
                    }
                    if (playbook.hasExtraVarsString()) {
                        // The extra vars string is shell-quoted, e.g. a=1 b='x' becomes
                        // --extra-vars 'a=1 b='\''x'\'''.
                        arguments += " --extra-vars " + singleQuoteForShell(playbook.getExtraVarsString());
                    }
                    if (playbook.hasExtraVarsJsonFileSpec()) {
                        AnsiblePlaybookSpec.ExtraVarsJsonFileSpec extraVarsJson = playbook.getExtraVarsJsonFileSpec();
                        if (extraVarsJson == null)
                            throw new IllegalStateException("Illegal state of playbook related to extravars");

                        String extraVarsRemotePath = remotePathResolver.getRemotePath(extraVarsJson, ansibleNodeClientId);
                        // The "@" prefix makes ansible-playbook read the variables from the remote
                        // JSON file, e.g. --extra-vars '@/d/ansible/vars.json'.
                        arguments += " --extra-vars " + singleQuoteForShell("@" + extraVarsRemotePath);
                    }


                    // For example: "ansible-playbook /d/ansible/site.yml -vv --extra-vars 'k=v'".
                    // The slice's playbookCommand is used here rather than any local variable.
                    final String playbookCommandString = ExperimentSpecificationServicesAnsibleStateSlice.this.playbookCommand + " " + arguments;

                    final String command = ExperimentSpecificationServicesSingleExecuteState.createSshCommand(
                            playbookCommandString,
                            ansibleDirPath,
                            logPath,
                            false,
                            experimentSpecification);
                    LOG.debug("Executing playbook command: " + playbookCommandString);
                    LOG.debug("Actual SSH exec command: " + command);
                    final Session.Command c = ssh.startSession().exec(command);

                    // forward output and errors to the logs
                    new InputStreamToLogsThread(c.getInputStream(), LOG, Level.INFO, "PLAYBOOK-OUTPUT: ", liveLog).start();
                    new InputStreamToLogsThread(c.getErrorStream(), LOG, Level.WARN, "PLAYBOOK-ERROR: ", liveLog).start();

                    c.join();
                    c.close();
                    // A non-zero exit fires the fail event with the exit status in its message and
                    // returns FAILED. Reaching the success event therefore means exit status 0.
                    if (c.getExitStatus() != 0) { // non-zero = fail
                        updateMessage("ansible-playbook execution was unsuccessful.");
                        eSpecLogger.firePostAnsiblePlaybookFail(logId, playbook, path, logPath, ansibleNodeClientId,
                                "ansible-playbook execution was unsuccessful. exit status = " + c.getExitStatus(), null);
                        return ExperimentTaskStatus.FAILED;
                    }
                    eSpecLogger.firePostAnsiblePlaybookSuccess(logId, playbook, path, logPath, ansibleNodeClientId);
                } catch (TransportException | ConnectionException e) {
                    eSpecLogger.firePostAnsiblePlaybookFail(logId, playbook, path, logPath, ansibleNodeClientId,
                            "SSH-exception while executing ansible", e);
                    throw new JFedException("SSH-exception while executing ansible: " + e.getMessage(), e);
                }
                return ExperimentTaskStatus.SUCCESS;
            }
        }

    }

    /**
     * Returns the path unchanged if it already ends in "/"; otherwise appends one, e.g. "a/b"
     * becomes "a/b/".
     */
    @Nonnull
    private static String ensureEndsWithSlash(@Nonnull String path) {
        if (path.endsWith("/"))
            return path;
        return path + "/";
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). For example, it's becomes 'it'\''s'. A null value becomes 'null' through
     * String.valueOf.
     */
    @Nonnull
    private static String singleQuoteForShell(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Nonnull
    private static String ensureStartsWithSlash(@Nonnull String path) {
        if (path.startsWith("/"))
            return path;
        return "/" + path;
    }
}
