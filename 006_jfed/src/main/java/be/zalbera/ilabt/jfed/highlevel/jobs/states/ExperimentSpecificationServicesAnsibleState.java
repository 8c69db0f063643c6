/*
 * Runs the Ansible part of an experiment specification on one remote node over SSH. It finds that
 * node in the experiment's request RSpec, then a single slice uploads inventory and key files
 * generated from the manifest, installs each Galaxy requirements file and runs each playbook in
 * order. The constructor resolves the node and builds the only slice; the slice's statefulRun
 * opens the SSH client, fixes the remote ansible directory and drives three kinds of nested State
 * through setAndRunState. The nested states share that SSH client, the directory path and the
 * command templates held by the slice, and they report to the experiment's ESpecLogger through pre
 * and post callbacks. Once the steps end, or one of them throws, a finally block closes the SSH
 * connection and fires the final callback.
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
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.util.ExternalFileUtil;
import be.zalbera.ilabt.jfed.highlevel.util.InputStreamToLogsThread;
import be.zalbera.ilabt.jfed.highlevel.util.LogEntryGeneratorWrappingLogger;
import be.zalbera.ilabt.jfed.highlevel.util.StringMemorySourceFile;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.util.AnsibleFileWriter;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.inject.Provider;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.TransportException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Holds what is resolved once at construction: the job's experiment and its specification, the
 * chosen ansible node and a one-element slice list. The inner classes read these fields directly.
 */
public class ExperimentSpecificationServicesAnsibleState extends SlicedState<ExperimentSpecificationServicesAnsibleState.ExperimentSpecificationServicesAnsibleStateSlice> {
    private final static Logger ACTUAL_LOG = LoggerFactory.getLogger(ExperimentSpecificationServicesAnsibleState.class);
    /**
     * Per-instance logger that wraps ACTUAL_LOG together with the job's report, so it can only be
     * built in the constructor, once the job is known.
     */
    private final Logger LOG;

    /*************************************************************************************************************
     * Properties
     *************************************************************************************************************/
    @Nonnull private final SetupSoftwareExperimentJob job;

    @Nonnull private final Experiment experiment;
    @Nonnull private final ExperimentSpecification experimentSpecification;
    @Nonnull private final GeniUserProvider geniUserProvider;
    @Nonnull private final Provider<SfaModel> sfaModelProvider;
    @Nonnull private final Provider<ExperimentPartControllerManager> epcManagerProvider;
    /**
     * Maps spec items such as content dirs, galaxy specs, playbooks and extra-vars files to
     * absolute paths on a given node. Each step asks it with ansibleNodeClientId, so the files are
     * looked up on the ansible node.
     */
    @Nonnull private final RemotePathResolver remotePathResolver;

    @Nonnull private final AnsibleSpec ansibleSpec;

    @Nonnull private final ESpecLogger eSpecLogger;

    /**
     * Derived from the host type; only a value of true lets the constructor finish.
     */
    private final boolean useRemoteAnsibleNode;
    /**
     * Client id of the resolved ansible node, passed to remotePathResolver and to the ESpecLogger
     * events.
     */
    @Nonnull private final String ansibleNodeClientId;
    @Nonnull private final RspecNode ansibleNode;
    /**
     * Exactly one slice, built for the ansible node. getSlices hands out this list, which comes
     * from Collections.singletonList and so cannot be modified.
     */
    @Nonnull
    private final List<ExperimentSpecificationServicesAnsibleStateSlice> slices;


    /*************************************************************************************************************
     * The state itself
     *************************************************************************************************************/

    protected ExperimentSpecificationServicesAnsibleState(@Nonnull SetupSoftwareExperimentJob job,
                                                          @Nonnull GeniUserProvider geniUserProvider,
                                                          @Nonnull RemotePathResolver remotePathResolver,
                                                          @Nonnull AnsibleSpec ansibleSpec,
                                                          @Nonnull Provider<SfaModel> sfaModelProvider,
                                                          @Nonnull Provider<ExperimentPartControllerManager> epcManagerProvider) {
        super("Execute ansible services");

        this.job = job;
        this.LOG = new LogEntryGeneratorWrappingLogger(ACTUAL_LOG, job.getJobReport());
        this.geniUserProvider = geniUserProvider;
        this.sfaModelProvider = sfaModelProvider;
        this.epcManagerProvider = epcManagerProvider;
        this.remotePathResolver = remotePathResolver;
        this.ansibleSpec = ansibleSpec;

        // The job's experiment must already carry an experiment specification; without one,
        // construction stops here with an IllegalStateException.
        experiment = job.getExperiment();
        if (job.getExperiment().getExperimentSpecification()==null)
            throw new IllegalStateException("job.getExperiment().getExperimentSpecification() is null");
        experimentSpecification = job.getExperiment().getExperimentSpecification();
        eSpecLogger = experiment.getExperimentSpecificationLogger();

        // preconditions
        experiment.requireSlice();
        // Only checked when assertions are enabled with -ea.
        assert ESpecLogic.hasAnsibleNode(experimentSpecification);

        useRemoteAnsibleNode = ansibleSpec.getAnsibleHostSpec().getHostType()!= AnsibleHostSpec.HostType.LOCAL;
        if (!useRemoteAnsibleNode) {
            throw new RuntimeException("LOCAL ansible execute is not yet implemented.");
        } else {
            // check if we have an ansible node specified
            if (ansibleSpec.getAnsibleHostSpec().getNodeName()==null) {
                throw new IllegalStateException("ansible node name should be set");
            }

            // Prefers the new request RSpec source and falls back to the existing one at the next
            // step. Example: if there is no new source but an existing one is present, the
            // existing one's model supplies the node list.
            ModelRspec request = (experiment.getNewRequestRspecSource()==null) ? null : experiment.getNewRequestRspecSource().getImmutableModelRspec();
            if (request==null)
                request = (experiment.getExistingRequestRspecSource()==null) ? null : experiment.getExistingRequestRspecSource().getImmutableModelRspec();
            if (request==null) {
                // The message records which of the four RSpec sources are null, to tell an absent
                // source from one whose model came back null.
                String err = "Cannot find ansible node because parsing request rspec failed. exp.getNewRequestRspecSource()=" + (experiment.getNewRequestRspecSource()==null ? "null" : "non-null") +
                        " exp.getExistingRequestRspecSource()=" + (experiment.getExistingRequestRspecSource()==null ? "null" : "non-null") +
                        " exp.getSlice().getRequestRspec()=" + (experiment.getSlice().getRequestRspec()==null ? "null" : "non-null") +
                        " exp.getSlice().getManifestRspec()=" + (experiment.getSlice().getManifestRspec()==null ? "null" : "non-null") +
                        " ";
                LOG.error(err);
                throw new RuntimeException(err);
            }
            LOG.info("ExperimentSpecificationServicesAnsibleState has request.");

            // The node name from the host spec is matched against client ids; a node without a
            // client id also counts as not found.
            RspecNode ansibleNode = request.getNodeByClientId(ansibleSpec.getAnsibleHostSpec().getNodeName());
            if (ansibleNode==null || ansibleNode.getClientId()==null) {
                String err = "Cannot find ansible node \"" + ansibleSpec.getAnsibleHostSpec().getNodeName() + "\" in request rspec";
                LOG.error(err);
                throw new RuntimeException(err);
            }
            this.ansibleNode = ansibleNode;
            ansibleNodeClientId = ansibleNode.getClientId();
            // The slice receives the same node and spec objects that this state holds.
            slices = Collections.singletonList(new ExperimentSpecificationServicesAnsibleStateSlice(job, ansibleNode, ansibleSpec));
        }
    }

    @Override
    public Collection<ExperimentSpecificationServicesAnsibleStateSlice> getSlices() {
        return slices;
    }

    /**
     * The single unit of work for the ansible node. Its command strings fall back to defaults when
     * the host spec leaves them null. In a template, %c is replaced by the command, %r by the
     * requirements path, %p by the playbook path and %x by the extra arguments.
     */
    public class ExperimentSpecificationServicesAnsibleStateSlice extends StateSlice {
        @Nonnull protected final SetupSoftwareExperimentJob setupSoftwareExperimentJob;
        @Nonnull protected final RspecNode ansibleNode;
        @Nonnull
        protected final AnsibleSpec ansibleSpec;

        @Nonnull private String galaxyCommand;
        @Nonnull private String galaxyInstallTemplate;
        @Nonnull private String playbookCommand;
        @Nonnull private String playbookRunTemplate;

        /**
         * Absolute remote directory ending in a slash. statefulRun sets it first and the nested
         * states read it, so they may only be created after it is set.
         */
        private String ansibleRemoteDirPath;

        public ExperimentSpecificationServicesAnsibleStateSlice(@Nonnull SetupSoftwareExperimentJob job, @Nonnull RspecNode ansibleNode, @Nonnull AnsibleSpec ansibleSpec) {
            super(job);
            this.setupSoftwareExperimentJob=job;
            this.ansibleNode = ansibleNode;
            this.ansibleSpec = ansibleSpec;

            // Example: with every host spec value null, the galaxy step runs 'ansible-galaxy
            // collection install -r <req> -p galaxy_collections' and the playbook step runs
            // 'ANSIBLE_COLLECTIONS_PATH=galaxy_collections ansible-playbook <args> <playbook>'.
            // Both defaults therefore name the same relative galaxy_collections directory.
            this.galaxyCommand = ansibleSpec.getAnsibleHostSpec().getGalaxyCommand()==null
                    ? "ansible-galaxy"
                    : ansibleSpec.getAnsibleHostSpec().getGalaxyCommand();
            this.galaxyInstallTemplate = ansibleSpec.getAnsibleHostSpec().getGalaxyInstallTemplate()==null
                    ? "%c collection install -r %r -p galaxy_collections"
                    : ansibleSpec.getAnsibleHostSpec().getGalaxyInstallTemplate();
            this.playbookCommand = ansibleSpec.getAnsibleHostSpec().getPlaybookCommand()==null
                    ? "ansible-playbook"
                    : ansibleSpec.getAnsibleHostSpec().getPlaybookCommand();
            this.playbookRunTemplate = ansibleSpec.getAnsibleHostSpec().getPlaybookRunTemplate()==null
                    ? "ANSIBLE_COLLECTIONS_PATH=galaxy_collections %c %x %p"
                    : ansibleSpec.getAnsibleHostSpec().getPlaybookRunTemplate();
        }

        @Override
        public String getName() {
            // Example: client id node0 gives 'Ansible on node0'.
            return "Ansible on " + ansibleNode.getClientId();
        }

        @Override
        public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
            // get ssh client
            SSHClient ssh;
            try {
                // A connection failure is not thrown: it is logged and becomes a FAILED result,
                // and neither the callbacks nor any step run.
                ssh = setupSoftwareExperimentJob.getSSHClient(ansibleNode, this);
            } catch (JobWithSshConnectionManager.SshException e) {
                LOG.warn("Aborting ExecuteAnsibleServiceStateSlice.statefulRun due to SSH comnection problem", e);
                return ExperimentTaskStatus.FAILED;
            }
            assert ssh!=null;
            new ExternalFileUtil(ssh);

            // The ansible content directory on this node. The slash is added because later code
            // appends file names directly to it, e.g. '/work/ansible' becomes '/work/ansible/'.
            String ansibleDirContentPath = remotePathResolver.getRemotePath(ESpecConstants.DirContent.ANSIBLE, ansibleNodeClientId);
            if (ansibleDirContentPath==null)
                throw new IllegalStateException("Unknown ansible content dir");
            ansibleRemoteDirPath = ensureEndsWithSlash(ansibleDirContentPath);

            // Fired before any nested state is created, so listeners receive it even when
            // preparation fails.
            eSpecLogger.firePreAnsible();  // callback

            // Starts at FAILED so the finally block reports failure if a step throws before any
            // status is read. The preparation status then replaces it, and the statuses of later
            // steps are folded in with worstOf.
            ExperimentTaskStatus worstStatus = ExperimentTaskStatus.FAILED;
            boolean allStepsRan = false;
            try {
                PrepareAnsibleDirState prepareAnsibleDirState = new PrepareAnsibleDirState(ssh);
                setAndRunState(prepareAnsibleDirState);
                worstStatus = prepareAnsibleDirState.getStatus();

                // The loop does not check earlier statuses, so each galaxy spec is attempted in
                // spec order as long as setAndRunState returns normally.
                for(AnsibleGalaxySpec gs : ansibleSpec.getAnsibleGalaxySpecs()) {
                    RunGalaxyState executeGalaxyState = new RunGalaxyState(gs, ssh);
                    setAndRunState(executeGalaxyState);
                    worstStatus = ExperimentTaskStatus.worstOf(worstStatus, executeGalaxyState.getStatus());
                }

                // Playbooks run only after all galaxy steps, so any collections the galaxy steps
                // installed are already in place. Each playbook is attempted as long as no earlier
                // step throws.
                for(AnsiblePlaybookSpec pbs : ansibleSpec.getAnsiblePlaybookSpecs()) {
                    ExecutePlayBookState executePlayBookState = new ExecutePlayBookState(pbs, ssh);
                    setAndRunState(executePlayBookState);
                    worstStatus = ExperimentTaskStatus.worstOf(worstStatus, executePlayBookState.getStatus());
                }
                // Reached only when no nested state threw.
                allStepsRan = true;
            } finally {
                // This is reached also when a sub-state throws, so the SSH close and the post-all
                // callback always happen.
                setupSoftwareExperimentJob.closeSSH(ansibleNode);

                // This is true only when every step ran and succeeded.
                eSpecLogger.firePostAnsibleAll(allStepsRan && worstStatus== ExperimentTaskStatus.SUCCESS);   // callback
            }

           // Returned after the finally block has closed the SSH connection.
           return worstStatus;
        }

        /**
         * Writes the inventory and key files Ansible needs into ansibleRemoteDirPath. They are
         * generated from the manifest RSpec, the experiment's first key pair and the logged-in
         * user.
         */
        public class PrepareAnsibleDirState extends State {
            @Nonnull
            private final net.schmizz.sshj.SSHClient ssh;

            protected PrepareAnsibleDirState(@Nonnull net.schmizz.sshj.SSHClient ssh) {
                // The name reads ansibleRemoteDirPath, so this state must be constructed after
                // statefulRun sets it. The manifest is checked here so a missing or empty manifest
                // fails before the state runs, and it is checked again in executeState because it
                // is read anew there.
                super("Preparing ansible dir '" + ansibleRemoteDirPath + "'");
                this.ssh = ssh;
                if (experiment.getSlice().getManifestRspec()==null) {
                    throw new IllegalStateException("Cannot prepare ansible node because there is no manifest RSpec.");
                }
                String manifestString = experiment.getSlice().getManifestRspec().getRspecXmlString();
                if (manifestString==null || manifestString.isEmpty()) {
                    throw new IllegalStateException("Cannot prepare ansible node because there is an empty manifest RSpec.");
                }
            }

            @Nonnull
            @Override
            protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {

                // Without a key pair there is no private key to copy for Ansible, so this throws
                // instead of returning FAILED.
                if (experiment.getKeypairs().isEmpty()) {
                    throw new RuntimeException("Experiment has no keypairs that ansible can use.");
                }
                // all keypairs are probably fine, use first
                final KeyPair ansibleKeyPair = experiment.getKeypairs().values().iterator().next();

                if (experiment.getSlice().getManifestRspec()==null) {
                    throw new IllegalStateException("Cannot prepare ansible node because there is no manifest RSpec.");
                }
                String manifestString = experiment.getSlice().getManifestRspec().getRspecXmlString();
                if (manifestString==null || manifestString.isEmpty()) {
                    throw new IllegalStateException("Cannot prepare ansible node because there is an empty manifest RSpec.");
                }

                // The private and public keys of the chosen pair are passed together with the
                // logged-in user and the resource name of that user's URN; the fifth argument is
                // left null.
                AnsibleFileWriter ansibleFileWriter = AnsibleFileWriter.createWithCopiedPrivateKey(
                        new BasicStringRspec(manifestString),
                        ansibleKeyPair.getPrivate(),
                        ansibleKeyPair.getPublic(),
                        geniUserProvider.getLoggedInGeniUser(),
                        null,
                        geniUserProvider.getLoggedInGeniUser().getUserUrn().getResourceName());
                // Extra groups from the spec are added only when present, and before
                // getFilesToWrite is called.
                if (ansibleSpec.getGroups() != null)
                    ansibleFileWriter.addExtraGroups(ansibleSpec.getGroups());

                List<AnsibleFileWriter.AnsibleFileInfo> ansibleFiles = ansibleFileWriter.getFilesToWrite(false);

                // One SFTP client serves all files and is closed by try-with-resources; an
                // IOException while opening it returns FAILED.
                try (SFTPClient sftpClient = ssh.newSFTPClient()) {
                    for(AnsibleFileWriter.AnsibleFileInfo ansibleFileInfo :  ansibleFiles) {
                        // Example: directory '/work/ansible/' and file 'hosts' give
                        // '/work/ansible/hosts', which is why the directory must end in a slash.
                        String fullPath = ansibleRemoteDirPath + ansibleFileInfo.getFilename();
                        try {
                            // Content is uploaded from memory via SCP. A failure on any file
                            // returns FAILED at once, and the files after it are not uploaded.
                            ssh.newSCPFileTransfer().upload(new StringMemorySourceFile(ansibleFileInfo.getFilename(), ansibleFileInfo.getContent()), fullPath);

                            // Files marked private are restricted to owner read and write.
                            if (ansibleFileInfo.isPrivateFile()) {
                                sftpClient.chmod(fullPath, ChModPermissionsUtil.toMask("u=rw")); // this chmod is not accurate !
                                ssh.startSession().exec("chmod u=rw "+fullPath); // this chmod is accurate !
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
         * Installs one Galaxy requirements file on the ansible node and turns a nonzero exit
         * status into FAILED.
         */
        public class RunGalaxyState extends State {
            @Nonnull
            private final AnsibleGalaxySpec galaxySpec;
            @Nonnull private final SSHClient ssh;

            protected RunGalaxyState(@Nonnull AnsibleGalaxySpec galaxySpec, @Nonnull SSHClient ssh) {
                super("Running galaxy requirements '"+ galaxySpec.getDesc() +"'");
                this.galaxySpec = galaxySpec;
                this.ssh = ssh;
            }

            @Nonnull
            @Override
            protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
                try {
                    // A null path means the resolver has no location for this spec; that case is
                    // thrown rather than reported as FAILED.
                    String remotePath = remotePathResolver.getRemotePath(galaxySpec, ansibleNodeClientId);

                    if (remotePath==null) {
                        String err = "Did not find remote path of ansible galaxy requirements. Bug in ansible step?";
                        LOG.error(err);
                        updateMessage(err);
                        throw new RuntimeException(err);
                    }

                    final LimitedLiveLog liveLog = new LimitedLiveLogImpl();
                    final String logPath; // absolute path of log file ...
                    // Log path rule: a spec without its own log gets a path derived from the
                    // requirements path only when the config stores remote logs by default, and
                    // null otherwise. A spec with a log gets the resolver's log path.
                    if (galaxySpec.getLog()==null) {
                        if (experimentSpecification.getConfig().isStoreRemoteLogsByDefault())
                            logPath = ESpecDefaults.deriveAutomaticGalaxyLogFile(remotePath);
                        else
                            logPath = null;
                    } else {
                        logPath = remotePathResolver.getRemoteLogPath(galaxySpec, ansibleNodeClientId);
                    }

                    // Pattern.quote makes %c and %r match literally. Example with the defaults:
                    // command 'ansible-galaxy' and path '/work/ansible/req.yml' give
                    // 'ansible-galaxy collection install -r /work/ansible/req.yml -p
                    // galaxy_collections'.
                    String galaxyCommandString = galaxyInstallTemplate
                            .replaceAll(Pattern.quote("%c"), galaxyCommand)
                            .replaceAll(Pattern.quote("%r"), remotePath);

                    LOG.debug( "Executing galaxy command: " + galaxyCommandString);

                    // The shared helper wraps the command line with the ansible directory, the
                    // optional log path, a false flag and a script file derived from the
                    // requirements path.
                    String command = ExperimentSpecificationServicesSingleExecuteState.createSshCommand(
                            galaxyCommandString, ansibleRemoteDirPath,
                            logPath, false, experimentSpecification,
                            ESpecDefaults.deriveAutomaticGalaxyScriptFile(remotePath));
                    LOG.debug( "Actual SSH exec command: " + command);

                    // Each exec opens a new session on the shared SSH client.
                    Session.Command c = ssh.startSession().exec(command);


                    // connecting streams to log ourselves
                    InputStreamToLogsThread std = new InputStreamToLogsThread(c.getInputStream(), LOG, Level.INFO, "GALAXY-OUTPUT: ", liveLog);
                    // Separate threads log stdout at INFO and stderr at WARN, and both also feed
                    // liveLog, so both streams are drained while join waits.
                    std.start();
                    InputStreamToLogsThread err = new InputStreamToLogsThread(c.getErrorStream(), LOG, Level.WARN, "GALAXY-ERROR: ", liveLog);
                    err.start();

                    c.join(); // for now, do a blocking wait

                    // getExitStatus is read after join; any value other than 0 fails the step.
                    LOG.debug( "Exit status of galaxy command: " + c.getExitStatus());
                    if (c.getExitStatus() != 0) {
                        updateMessage("ansible-galaxy execution was unsuccessful. Aborting");
                        return ExperimentTaskStatus.FAILED;
                    }

                } catch (TransportException | ConnectionException e) {
                    // SSH transport and connection errors become a JFedException, which propagates
                    // out of statefulRun through its finally block.
                    throw new JFedException("SSH-exception while executing ansible: " + e.getMessage(), e);
                }
                return ExperimentTaskStatus.SUCCESS;
            }
        }

        /**
         * Runs one playbook and reports its start and outcome to the ESpecLogger under a single
         * log id.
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
            protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
                // The log id is taken before the null check so that even the not-found failure
                // event carries an id.
                String remotePath = remotePathResolver.getRemotePath(playbook, ansibleNodeClientId);

                // ESpecLogger: obtain new ID
                final long logId = ESpecLogger.getNextLogId();

                // The failure event for a missing path uses 'not found' in place of the path and
                // has no preceding pre-playbook event. The step then throws instead of returning
                // FAILED.
                if (remotePath==null) {
                    String err = "Did not find remote path of ansible playbook. Bug in ansible step?";
                    LOG.error(err);
                    updateMessage(err);
                    // ESpecLogger:
                    eSpecLogger.firePostAnsiblePlaybookFail( // generate error event
                            logId, playbook, "not found",
                            null,
                            ansibleNodeClientId, err, null);

                    throw new RuntimeException(err);
                }
                final LimitedLiveLog liveLog = new LimitedLiveLogImpl();

                final String logPath; // absolute path of log file ...
                // Same log path rule as the galaxy step, with the default derived from the
                // playbook path.
                if (playbook.getLog()==null) {
                    if (experimentSpecification.getConfig().isStoreRemoteLogsByDefault())
                        logPath = ESpecDefaults.deriveAutomaticPlaybookLogFile(remotePath);
                    else
                        logPath = null;
                } else {
                    logPath = remotePathResolver.getRemoteLogPath(playbook, ansibleNodeClientId);
                }
                // Announced before the command starts, passing the same liveLog that the output
                // threads write into, so listeners hold that log from the start.
                eSpecLogger.firePreAnsiblePlaybook(logId, playbook, remotePath,
                        logPath,
                        ansibleNodeClientId, liveLog);

                try {
                    String arguments = "";

                    // Verbosity flag built from the debug level; for example, a level of 3 adds '
                    // -vvv'.
                    if (playbook.isDebug()) {
                        arguments += " -";
                        for (int i = 0; i < playbook.getDebug(); i++) arguments += "v";
                    }

                    if (playbook.hasExtraVarsString()) {
                        // The extra-vars string is wrapped in single quotes for the remote shell.
                        arguments += " --extra-vars '" + playbook.getExtraVarsString() + "'";
                    }

                    // A JSON extra-vars file is passed with Ansible's @ prefix, e.g. "
                    // --extra-vars '@/work/ansible/vars.json'". Both extra-vars forms can be
                    // present together.
                    if (playbook.hasExtraVarsJsonFileSpec()) {
                        final AnsiblePlaybookSpec.ExtraVarsJsonFileSpec extraVarsJson = playbook.getExtraVarsJsonFileSpec();
                        if (extraVarsJson==null)
                            throw new IllegalStateException("Illegal state of playbook related to extravars");
                        String extraVarsRemotePath = remotePathResolver.getRemotePath(extraVarsJson, ansibleNodeClientId);
                        arguments += " --extra-vars '@" + extraVarsRemotePath + "'";
                    }

                    // Literal replacement of the placeholders. Example with the default template,
                    // debug level 2 and path '/work/ansible/site.yml':
                    // 'ANSIBLE_COLLECTIONS_PATH=galaxy_collections ansible-playbook  -vv
                    // /work/ansible/site.yml'. The double space comes from the leading space of
                    // the arguments.
                    String playbookCommandString = playbookRunTemplate
                            .replace("%c", playbookCommand)
                            .replace("%p", remotePath)
                            .replace("%x", arguments);

                    // Wrapped like the galaxy command, with a script file derived from the
                    // playbook path.
                    String command = ExperimentSpecificationServicesSingleExecuteState.createSshCommand(
                            playbookCommandString, ansibleRemoteDirPath,
                            logPath, false, experimentSpecification,
                            ESpecDefaults.deriveAutomaticPlaybookScriptFile(remotePath));
                    LOG.debug( "Executing playbook command: " + playbookCommandString);
                    LOG.debug( "Actual SSH exec command: " + command);

                    Session.Command c = ssh.startSession().exec(command);

                    // connecting streams to our log
                    InputStreamToLogsThread std = new InputStreamToLogsThread(c.getInputStream(), LOG, Level.INFO, "PLAYBOOK-OUTPUT: ", liveLog);
                    std.start();
                    InputStreamToLogsThread err = new InputStreamToLogsThread(c.getErrorStream(), LOG, Level.WARN, "PLAYBOOK-ERROR: ", liveLog);
                    err.start();

                    c.join(); // for now, do a blocking wait

                    LOG.debug( "Exit status of playbook command: " + c.getExitStatus());
                    // A nonzero exit status fires the fail event with the status in its message
                    // and returns FAILED, so the slice goes on to later playbooks.
                    if (c.getExitStatus() != 0) {
                        updateMessage("ansible-playbook execution was unsuccessful.");

                        eSpecLogger.firePostAnsiblePlaybookFail( // generate error event
                                logId, playbook, remotePath, logPath,
                                ansibleNodeClientId,
                                "ansible-playbook execution was unsuccessful. exit status = "+c.getExitStatus(), null);

                        return ExperimentTaskStatus.FAILED;
                    }

                    // Only reached with exit status 0.
                    eSpecLogger.firePostAnsiblePlaybookSuccess(logId, playbook, remotePath, logPath, ansibleNodeClientId); // generate callback

                } catch (TransportException | ConnectionException e) {
                    // The fail event is fired before rethrowing, so listeners see the playbook end
                    // even though the step returns no status.
                    eSpecLogger.firePostAnsiblePlaybookFail( // generate error event
                            logId, playbook, remotePath, logPath,
                            ansibleNodeClientId,
                            "SSH-exception while executing ansible", e);
                    throw new JFedException("SSH-exception while executing ansible: " + e.getMessage(), e);
                }
                return ExperimentTaskStatus.SUCCESS;
            }
        }
    }

    /**
     * Example: '/work/ansible' becomes '/work/ansible/', a path already ending in '/' is returned
     * as is, and an empty path becomes '/'.
     */
    @Nonnull
    private static String ensureEndsWithSlash(@Nonnull String path) {
        if (path.endsWith("/"))
            return path;
        return path+"/";
    }

    /**
     * Example: 'work/ansible' becomes '/work/ansible'; a path starting with '/' is returned
     * unchanged.
     */
    @Nonnull
    private static String ensureStartsWithSlash(@Nonnull String path) {
        if (path.startsWith("/"))
            return path;
        return "/" + path;
    }
}
