/*
 * Creates experiment-specification directories and uploads files onto each node of an experiment
 * over SSH and SFTP. The constructor reads the request RSpec once and builds one slice per node
 * that needs this work. Running the state runs those slices through the SlicedState base and
 * surrounds them with logger events for the dir and upload phases. Each slice opens an SSH client
 * and runs a dir state, then an upload state only if the dir state succeeded; both nested states
 * read the slice's ssh and externalFileUtil fields. Slice failures are recorded in two shared
 * AtomicBoolean flags that decide the final all-nodes events.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.espec.ESpecLogic;
import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.filefetcher.ExperimentSpecificationFileManager;
import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.DirSpec;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeSpec;
import be.zalbera.ilabt.jfed.espec.parser.ESpecConstants;
import be.zalbera.ilabt.jfed.espec.util.ChModPermissionsUtil;
import be.zalbera.ilabt.jfed.espec.util.ESpecLogger;
import be.zalbera.ilabt.jfed.espec.util.UploadProgressTracker;
import be.zalbera.ilabt.jfed.espec.util.UploadProgressTrackerImpl;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.JobWithSshConnectionManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.SetupSoftwareExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.SlicedState;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateSlice;
import be.zalbera.ilabt.jfed.highlevel.util.ByteArraySshjFile;
import be.zalbera.ilabt.jfed.highlevel.util.ESpecMetaFileCreator;
import be.zalbera.ilabt.jfed.highlevel.util.ExternalFileUtil;
import be.zalbera.ilabt.jfed.highlevel.util.LogEntryGeneratorWrappingLogger;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.FileMode;
import net.schmizz.sshj.sftp.PathComponents;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.sftp.SFTPEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes ExperimentSpecification dirs / uploads from experiment, and constructs state slices (one per node that
 * needs them) that take the ExperimentSpecification dirs / uploads of that node, and execute them.
 */
public class ExperimentSpecificationServicesDirsAndUploadsState extends SlicedState<ExperimentSpecificationServicesDirsAndUploadsState.ExperimentSpecificationServiceDirsAndUploadsStateSlice> {
    /**
     * Underlying SLF4J logger. Instances write through LOG, which wraps this logger so that
     * entries also reach the job report.
     */
    private static final Logger ACTUAL_LOG = LoggerFactory.getLogger(ExperimentSpecificationServicesDirsAndUploadsState.class);
    /**
     * Per-instance rather than static, because it is built in the constructor around the job's
     * report.
     */
    private final Logger LOG;

    /**
     * Source of the per-node SSH clients, which each slice obtains through getSSHClient in
     * statefulRun.
     */
    @Nonnull
    private final SetupSoftwareExperimentJob setupSoftwareExperimentJob;
    @Nonnull
    private final Experiment experiment;
    @Nonnull
    private final GeniUser geniUser;
    @Nonnull
    private final ExperimentSpecification experimentSpecification;
    @Nonnull
    private final ESpecBundle experimentSpecificationBundle;

    /**
     * Receives pre and post events at four levels: whole state, node, single dir and single
     * upload. getNextLogId supplies the id that pairs each item's pre event with its success or
     * fail event.
     */
    @Nonnull
    private final ESpecLogger eSpecLogger;
    /**
     * Turns a dir or upload spec plus a client id into the path used on the node.
     */
    @Nonnull
    private final RemotePathResolver remotePathResolver;

    /**
     * Shared by all slices and only ever set to true, never reset. executeState reads it in its
     * finally block to report whether every node's dir state succeeded.
     */
    private final AtomicBoolean anyDirFailed = new AtomicBoolean(false);
    /**
     * Same role as anyDirFailed, but for the upload states of all slices.
     */
    private final AtomicBoolean anyUploadFailed = new AtomicBoolean(false);

    /**
     * Filled only by the constructor. It stays empty when there is no usable FX request model or
     * when no node needs work, and then the state runs no slices.
     */
    @Nonnull
    private final List<ExperimentSpecificationServiceDirsAndUploadsStateSlice> slices;

    /**
     * Throws IllegalStateException when the experiment has no ExperimentSpecification or bundle. A
     * slice is built only for nodes that have a client_id, are not of sliver type "fake", and are
     * needed by a dir, an execute, an upload or the ansible-node role.
     */
    protected ExperimentSpecificationServicesDirsAndUploadsState(@Nonnull SetupSoftwareExperimentJob job, @Nonnull RemotePathResolver remotePathResolver, @Nonnull GeniUser geniUser) {
        super("Execute ExperimentSpecification Dir And Upload Steps");
        this.setupSoftwareExperimentJob = job;
        // LOG is assigned before any logging in this constructor, so the warning and debug lines
        // below already reach the job report.
        this.LOG = new LogEntryGeneratorWrappingLogger(ACTUAL_LOG, job.getJobReport());
        this.remotePathResolver = remotePathResolver;
        this.geniUser = geniUser;

        this.experiment = job.getExperiment();
        this.eSpecLogger = experiment.getExperimentSpecificationLogger();

        experiment.requireSlice();

        if (experiment.getExperimentSpecification() == null)
            throw new IllegalStateException("Internal error, ExperimentSpecificationServicesDirsAndUploadsState created for experiment without ExperimentSpecification");
        if (experiment.getExperimentSpecificationBundle() == null)
            throw new IllegalStateException("Internal error, ExperimentSpecificationServicesDirsAndUploadsState created for experiment without ExperimentSpecification (bundle)");
        this.experimentSpecification = experiment.getExperimentSpecification();
        this.experimentSpecificationBundle = experiment.getExperimentSpecificationBundle();

        // The keypairs are read later by getGeneratedContent. This assert only fires when
        // assertions are enabled; that method checks the keypairs itself.
        assert experiment.getKeypairs() != null;

        slices = new ArrayList<>();
        RequestRspecSource requestRspecSource = experiment.getSlice().getRequestRspec();
        // A missing request RSpec source gives a null model instead of an exception. Otherwise the
        // FX model is fetched and cast.
        FXModelRspec model = requestRspecSource==null?null: (FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX);
        assert model != null;
        // With assertions disabled, a missing model logs a warning and returns, leaving slices
        // empty.
        if (model == null) {
            this.LOG.warn("ExperimentSpecificationServicesDirsAndUploadsState will do nothing because there is no usable request RSpec");
            return;
        }

        // Nodes without a client_id are skipped. The slice constructor rejects such nodes anyway.
        for (FXRspecNode node: model.getNodes()) {
            String nodeId = node.getClientId();
            if (nodeId == null)
                continue;

            // The node's ansible groups are passed to mustRunOn, so specs that target a group also
            // match its member nodes.
            Collection<String> ansibleGroups = node.getAnsibleGroups();

            // The checks are OR-ed together. For example, a node matched by one upload and by no
            // dir still gets a slice; its dir state then finds no dir for it and succeeds at once.
            boolean neededOnNode = false;
            // Only dirs, executes, uploads and the ansible-node role decide whether a node gets a slice.
            neededOnNode |= experimentSpecification.getDirs().stream().anyMatch(s -> ESpecLogic.mustRunOn(nodeId, ansibleGroups, experimentSpecification, s));
            neededOnNode |= experimentSpecification.getExecutes().stream().anyMatch(s -> ESpecLogic.mustRunOn(nodeId, ansibleGroups, experimentSpecification, s));
            neededOnNode |= experimentSpecification.getUploads().stream().anyMatch(s -> ESpecLogic.mustRunOn(nodeId, ansibleGroups, experimentSpecification, s));
            // An ansible node gets a slice even when no dir, execute or upload spec selects it.
            neededOnNode |= ESpecLogic.isAnsibleNode(nodeId, experimentSpecification);

            // nodes with sliver type "fake" are never visited
            if (Objects.equals(node.getSliverTypeName(), "fake"))
                neededOnNode = false;

            if (neededOnNode) {
                LOG.debug("dir & upload step needed on node " + nodeId);
                // The slice is an inner instance, so it shares this state's spec, resolver, logger
                // and failure flags.
                slices.add(new ExperimentSpecificationServiceDirsAndUploadsStateSlice(job, node));
            }
        }
    }

    /**
     * Fires the global pre-dir and pre-upload events, then runs all slices through
     * super.executeState. The all-finished events fire from the shared flags in every case, even
     * when a slice throws. A Throwable is logged and rethrown. Only on a normal return is the
     * pre-execute event fired and the base result returned.
     */
    @Override
    protected @Nonnull ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
        eSpecLogger.firePreDir();
        eSpecLogger.firePreUpload();
        ExperimentTaskStatus res = null;
        try {
            res = super.executeState(job);
        } catch (Throwable t) {
            LOG.error("Failing due to exception in super.executeState", t);
            res = ExperimentTaskStatus.FAILED;
            throw t;
        } finally {
            // fire "all finished" event for dir and upload
            eSpecLogger.firePostDirAll(!anyDirFailed.get());
            eSpecLogger.firePostUploadAll(!anyUploadFailed.get());
        }
        // Reached only when nothing was thrown. It signals the move to the execute phase for the
        // spec logger.
        eSpecLogger.firePreExecute();
        return res;
    }

    /**
     * Returns the constructor's list itself, not a copy.
     */
    @Override
    public Collection<ExperimentSpecificationServiceDirsAndUploadsStateSlice> getSlices() {
        return slices;
    }





    /**
     * Handles one node. statefulRun must set ssh and externalFileUtil before the nested
     * SetupDirsState and UploadState run; both throw IllegalStateException if either field is
     * still null.
     */
    public class ExperimentSpecificationServiceDirsAndUploadsStateSlice extends StateSlice {
        @Nonnull
        protected final FXRspecNode node;
        @Nonnull
        protected final String clientId;

        /**
         * Null until statefulRun connects. The nested states then share it.
         */
        private @Nullable SSHClient ssh;
        private @Nullable ExternalFileUtil externalFileUtil;

        /**
         * Checks client_id again, because this public constructor can be called without the outer
         * constructor's filter.
         */
        public ExperimentSpecificationServiceDirsAndUploadsStateSlice(@Nonnull Job<?> job, @Nonnull FXRspecNode node) {
            super(job);
            this.node = node;
            if (node.getClientId() == null)
                throw new IllegalStateException("Only nodes with a client_id can be used in an ExperimentSpecification");
            this.clientId = node.getClientId();
        }

        @Override
        public String getName() {
            return "ExperimentSpecification steps for node " + clientId;
        }

        /**
         * Connects to the node, then runs the dir state and the upload state in that order. Each
         * state gets node-level pre and post events and updates its shared failure flag. The first
         * state that does not reach SUCCESS ends the slice with FAILED.
         */
        @Override
        public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {

            // Mirrors the outer constructor's filter. A fake node returns SUCCESS without
            // connecting or firing events.
            if (Objects.equals(node.getSliverTypeName(), "fake")) {
                LOG.warn("Dir and Upload should NOT run on node with sliver type 'fake' clientId=" + clientId + "  (this is a bug in the code, and it will be handled by not running the Dir and Upload statefulRun)");
                return ExperimentTaskStatus.SUCCESS;
            }

            // When the SSH connection fails, the slice returns FAILED before any node-level event
            // fires, and neither shared flag is set for this node.
            try {
                ssh = setupSoftwareExperimentJob.getSSHClient(node, this);
            } catch (JobWithSshConnectionManager.SshException e) {
                LOG.warn("Aborting ExperimentSpecificationServiceDirsAndUploadsStateSlice.statefulRun due to SSH connection problem to node " + node.getClientId(), e);
                return ExperimentTaskStatus.FAILED;
            }

            assert ssh != null;
            // Built around this node's SSH client. UploadState uses it to take the basename of
            // remote paths.
            externalFileUtil = new ExternalFileUtil(ssh);

            eSpecLogger.firePreDir(clientId);
            {
                SetupDirsState setupDirState = new SetupDirsState();
                try {
                    // The finally block records the outcome even if setAndRunState throws. The
                    // flag and the node post-event both use the status the state holds after the
                    // run.
                    setAndRunState(setupDirState);
                } finally {
                    if (setupDirState.getStatus() != ExperimentTaskStatus.SUCCESS)
                        anyDirFailed.set(true);
                    eSpecLogger.firePostDirNode(clientId, setupDirState.getStatus() == ExperimentTaskStatus.SUCCESS);
                }
                // A dir failure ends the slice here. Uploads are not attempted, and this node gets
                // no upload events.
                if (setupDirState.getStatus() != ExperimentTaskStatus.SUCCESS) {
                    LOG.error("Failing because setupDirState.getStatus()=" + setupDirState.getStatus());
                    return ExperimentTaskStatus.FAILED;
                }
            }

            eSpecLogger.firePreUpload(clientId);
            {
                UploadState uploadState = new UploadState();
                try {
                    // Same finally pattern as the dir step, feeding anyUploadFailed and the node's
                    // upload post-event.
                    setAndRunState(uploadState);
                } finally {
                    if (uploadState.getStatus() != ExperimentTaskStatus.SUCCESS)
                        anyUploadFailed.set(true);
                    eSpecLogger.firePostUploadNode(clientId, uploadState.getStatus() == ExperimentTaskStatus.SUCCESS);
                }
                if (uploadState.getStatus() != ExperimentTaskStatus.SUCCESS) {
                    LOG.error("Failing because uploadState.getStatus()=" + uploadState.getStatus());
                    return ExperimentTaskStatus.FAILED;
                }
            }

            return ExperimentTaskStatus.SUCCESS;
        }


        /**
         * For every dir spec aimed at this node, makes sure the remote path is a directory with
         * the spec's permissions. It creates any missing ancestors and stops at the first
         * IOException.
         */
        public class SetupDirsState extends State {
            protected SetupDirsState() {
                super("Checking (and possible creating) dirs on " + node.getClientId());
            }

            @Override
            protected @Nonnull ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
                if (ssh == null)
                    throw new IllegalStateException("ssh == null");
                if (externalFileUtil == null)
                    throw new IllegalStateException("externalFileUtil == null");

                // Iterates over a copy of the spec's dir list.
                List<DirSpec> dirs = new ArrayList<>(experimentSpecification.getDirs());
                for (DirSpec dirSpec: dirs) {
                    if (!ESpecLogic.mustRunOn(clientId, node.getAnsibleGroups(), experimentSpecification, dirSpec))
                        continue; // skip dirs that are not for this node

                    final String remotePath = remotePathResolver.getRemotePath(dirSpec, clientId);

                    // Taken before the pre event so that the matching success or fail event can
                    // carry the same id.
                    long logId = eSpecLogger.getNextLogId();

                    // Computed once from the spec's permission string. The same mask is used when
                    // creating a directory and when chmod-ing one.
                    final int targetDirMask = ChModPermissionsUtil.toMask(dirSpec.getPermissions());
                    final FileAttributes targetDirAtts = new FileAttributes.Builder().withPermissions(targetDirMask).withType(FileMode.Type.DIRECTORY).build();


                    if (dirSpec.getDirContent() != null && remotePath == null)
                        assert remotePath != null; // remotePath _must_ be specified if dirSpec.getDirContent() != null

                    eSpecLogger.firePreDir(logId, dirSpec, remotePath, clientId);
                    // A new SFTP client is opened and closed for each dir spec through
                    // try-with-resources.
                    try (SFTPClient sftpClient = ssh.newSFTPClient()) {
                        // statExistence returns null when the path does not exist. That null is
                        // the test for whether the directory must be created.
                        FileAttributes att = sftpClient.statExistence(remotePath);
                        LOG.debug("ExperimentSpecification.dir checked dir {} on {}. exists={}", remotePath, node.getClientId(), att!=null);
                        if (att == null) {
                            // the dir does not exist. Create it
                            final SFTPEngine engine = sftpClient.getSFTPEngine();
                            final Deque<String> dirsToMake = new LinkedList<>();

                            // Walks upward from the target until it finds an existing path. For
                            // example, for /a/b/c where only /a exists, /a/b/c is pushed and then
                            // /a/b, and /a stops the walk. Pops then give /a/b before /a/b/c, so
                            // each parent is created before its child.
                            PathComponents current = engine.getPathHelper().getComponents(remotePath);
                            while (true) {
                                FileAttributes attrs = sftpClient.statExistence(current.getPath());
                                if (attrs != null) {
                                    // the current part of the dir path exists. Is this because it already is a dir, or because it is a file?

                                    if (attrs.getType() == FileMode.Type.DIRECTORY)
                                        break; // we can continue creating the required missing dirs

                                    else {
                                        // An IllegalStateException is not an IOException, so the
                                        // catch below does not handle it. It leaves executeState
                                        // instead of returning FAILED, and no dir fail event fires
                                        // for this spec.
                                        throw new IllegalStateException("Error while creating dir " + remotePath + " -> " + current.getPath() + " exists but is not a directory");
                                    }
                                }
                                else {
                                    dirsToMake.push(current.getPath());
                                    current = engine.getPathHelper().getComponents(current.getParent());
                                }
                            }

                            LOG.debug("ExperimentSpecification.dir must create dirs {}", dirsToMake);
                            while (!dirsToMake.isEmpty()) {
                                String dirToMake = dirsToMake.pop();
                                LOG.debug("ExperimentSpecification.dir creating {} on {}", dirToMake, node.getClientId());
                                engine.makeDir(dirToMake, targetDirAtts);

                                // An explicit chmod sets the exact mask, since the server can
                                // narrow the mode requested in makeDir.
                                sftpClient.chmod(dirToMake, targetDirMask);
                            }

                        } else {
                            // the dir already exists. Check that it is a dir
                            if (att.getType() != FileMode.Type.DIRECTORY)
                                throw new IllegalStateException("Error while checking dir " + remotePath + ", it already exists but is not a directory");
                            // An existing directory also gets its permissions reset to the spec's
                            // mask, so a second run leaves the same permissions.
                            sftpClient.chmod(remotePath, targetDirMask);
                        }

                        eSpecLogger.firePostDirSuccess(logId, dirSpec, remotePath, clientId);
                    } catch (IOException ex) {
                        LOG.error("Error while creating dir {} on {}", remotePath, node.getClientId(), ex);
                        // updateMessage exposes the error text on this state, in addition to the
                        // log and the fail event.
                        updateMessage(String.format("Error while creating dir %s on %s: %s", remotePath, node.getClientId(), ex.getMessage()));
                        eSpecLogger.firePostDirFail(logId, dirSpec, remotePath, clientId, "Error while creating dir " + remotePath + " on " + node.getClientId(), ex);

                        // The first failing dir ends the state, and later dir specs for this node
                        // are not attempted.
                        return ExperimentTaskStatus.FAILED;
                    }
                }
                return ExperimentTaskStatus.SUCCESS;
            }
        }

        /**
         * Gathers every upload-like spec (uploads, executes and ansible parts), keeps those that
         * have a source and target this node, and writes each to its remote path over one SFTP
         * session.
         */
        public class UploadState extends State {
            protected UploadState() {
                super("Uploading files on " + node.getClientId());
            }

            @Override
            protected @Nonnull ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
                if (ssh == null)
                    throw new IllegalStateException("ssh == null");
                if (externalFileUtil == null)
                    throw new IllegalStateException("externalFileUtil == null");

                try {
                    // Blocks until the file manager has finished fetching. Either an exception or
                    // its error flag fails the state before any upload event fires.
                    job.getExperiment().getExperimentSpecificationFileManager().waitUntilReady();
                    if (job.getExperiment().getExperimentSpecificationFileManager().getErrorOccured()) {
                        throw new RuntimeException("Error fetching ESpec resources for upload");
                    }
                } catch (Exception e) {
                    LOG.error("Error fetching ESpec resources for upload", e);
                    updateMessage("Error fetching ESpec resources for upload: " + e.getMessage());
                    return ExperimentTaskStatus.FAILED;
                }

                // Executes are treated as uploads here, so the files they need are transferred in
                // the same pass as plain uploads.
                List<UploadLikeSpec> posUploads = new ArrayList<>(experimentSpecification.getUploads());
                posUploads.addAll(experimentSpecification.getExecutes());

                final List<UploadLikeSpec> ansibleUploads = new ArrayList<>();
                if (experimentSpecification.getAnsible() != null) {
                    ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsibleHostSpec().getUploadLists());
                    ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsibleHostSpec().getExecuteLists());
                    ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsibleGalaxySpecs());
                    ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsiblePlaybookSpecs());

                    // add the extra-vars JSON files as an upload source spec
                    for (AnsiblePlaybookSpec ansiblePlaybookSpec: experimentSpecification.getAnsible().getAnsiblePlaybookSpecs()) {
                        // The extra-vars JSON file is added only when the playbook reports one and
                        // the getter also returns it non-null.
                        if (ansiblePlaybookSpec.hasExtraVarsJsonFileSpec())
                            if (ansiblePlaybookSpec.getExtraVarsJsonFileSpec() != null)
                                ansibleUploads.add(ansiblePlaybookSpec.getExtraVarsJsonFileSpec());
                    }

                    posUploads.addAll(ansibleUploads);
                }

                // Specs without a source name files that are already on the node. They are only
                // counted and listed in the debug log, never transferred.
                List<UploadLikeSpec> localFiles = posUploads.stream().filter(f -> f.getSource() == null).collect(Collectors.toList());
                List<UploadLikeSpec> uploads = posUploads.stream().filter(f -> f.getSource() != null).collect(Collectors.toList());

                LOG.debug("ExperimentSpecification.upload There are " + uploads.size() + " uploads needed.");
                LOG.debug("ExperimentSpecification.upload There are " + localFiles.size() + " files already present on the nodes.");
                // This count covers every ansible spec, both those with a source and those
                // without.
                LOG.debug("ExperimentSpecification.upload Of these there are " + ansibleUploads.size() + " ansible file uploads or already present files.");

                LOG.debug("ExperimentSpecification.upload Files to be uploaded: " + uploads.stream().map(UploadLikeSpec::getDesc).collect(Collectors.joining(", ")));
                LOG.debug("ExperimentSpecification.upload Files already present: " + localFiles.stream().map(UploadLikeSpec::getDesc).collect(Collectors.joining(", ")));

                // One SFTP client serves all uploads of this node. An IOException from opening or
                // closing it becomes a JFedException, while an IOException during a single upload
                // is handled per item below.
                try (SFTPClient sftpClient = ssh.newSFTPClient()) {
                    for (UploadLikeSpec uploadSpec: uploads) {

                        // The id is taken before the targeting check, so specs skipped for this
                        // node also use up an id.
                        long logId = eSpecLogger.getNextLogId();

                        // Cannot trigger given the source filter above.
                        if (uploadSpec.getSource() == null)
                            throw new RuntimeException("Internal assumption failed");
                        if (!ESpecLogic.mustRunOn(clientId, node.getAnsibleGroups(), experimentSpecification, uploadSpec)) {
                            LOG.debug("ExperimentSpecification.upload skips {} on {}  (ansNode={} ansSub={})", uploadSpec.getDesc(), clientId,
                                    ESpecLogic.isAnsibleNode(clientId, experimentSpecification),
                                    ESpecLogic.isAnsibleSubPart(uploadSpec, experimentSpecification)
                            );
                            continue; // skip uploads that are not for this node
                        }

                        assert externalFileUtil != null;

                        // This resolved path is also what the post-upload events report.
                        String remotePath = remotePathResolver.getRemotePath(uploadSpec, clientId);
                        assert remotePath != null;

                        // The tracker is handed to the logger with the pre event. Total and
                        // current byte counts are filled in below as the transfer proceeds.
                        final UploadProgressTracker uploadProgressTracker = new UploadProgressTrackerImpl();
                        eSpecLogger.firePreUpload(logId, uploadSpec, remotePath, clientId, uploadProgressTracker);

                        // This name is used for a single-file upload, and as a fallback for dir
                        // entries whose base filename is empty.
                        final String name = externalFileUtil.getBasename(remotePath);

                        try {
                            boolean isDir = job.getExperiment().getExperimentSpecificationFileManager().isDir(uploadSpec.getSource());
                            if (isDir) {
                                // dir upload
                                if (!remotePath.endsWith("/"))
                                    remotePath += "/";
                                LOG.debug("ExperimentSpecification.upload starts recursive dir upload from {} to {} on {}", uploadSpec.getSource().getValue(), remotePath, node.getClientId());

                                // First pass over getDirBytes: only file sizes are summed, and
                                // directory entries add nothing. For example, files of 100 and 250
                                // bytes give a total of 350.
                                int totalByteCount = 0;
                                // recursively upload a dir
                                for (Iterator<ExperimentSpecificationFileManager.DirFileBytes> filesToUpload = job.getExperiment().getExperimentSpecificationFileManager().getDirBytes(uploadSpec.getSource()); filesToUpload.hasNext();) {
                                    ExperimentSpecificationFileManager.DirFileBytes dirFileBytes = filesToUpload.next();
                                    if (!dirFileBytes.isDir()) {
                                        totalByteCount += dirFileBytes.getContent().length;
                                    }
                                }
                                uploadProgressTracker.setTotalBytes(totalByteCount);

                                int     currentUploadedByteCount = 0;

                                // Second pass, using a new iterator from the same source. It
                                // creates the directories and uploads the files.
                                for (Iterator<ExperimentSpecificationFileManager.DirFileBytes> filesToUpload = job.getExperiment().getExperimentSpecificationFileManager().getDirBytes(uploadSpec.getSource()); filesToUpload.hasNext();) {
                                    ExperimentSpecificationFileManager.DirFileBytes dirFileBytes = filesToUpload.next();
                                    String curRemotePath = remotePath + dirFileBytes.getFullRelativePath();

                                    if (dirFileBytes.isDir()) {
                                        // Subdirectories get u=rwx whatever the spec's permissions
                                        // are. The spec's permissions apply only to files.
                                        makeDir(sftpClient, curRemotePath, "u=rwx");
                                    } else {
                                        uploadFile(sftpClient, curRemotePath, dirFileBytes.getBaseFilename().isEmpty() ? name : dirFileBytes.getBaseFilename(), uploadSpec.getPermissions(), dirFileBytes.getContent());
                                        currentUploadedByteCount += dirFileBytes.getContent().length;
                                        // Progress grows per file. With the example above it
                                        // reports 100 and then 350.
                                        uploadProgressTracker.setCurrentBytes(currentUploadedByteCount);
                                    }

                                    LOG.debug("ExperimentSpecification.upload finished recursive dir upload");
                                }
                            } else {
                                // single file upload
                                LOG.debug("ExperimentSpecification.upload starts single file upload from {} to {} on {}", uploadSpec.getSource().getValue(), remotePath, node.getClientId());

                                final byte[] content;
                                // Content comes from one of three places: META sources are built
                                // from experiment data, generated key-pair sources from the
                                // experiment's keypairs, and all other sources from the fetched
                                // bytes in the file manager.
                                if (uploadSpec.getSource().getType() == FileSource.SourceType.META) {
                                    content = getMetaContent(uploadSpec.getSource().getValue(), node);
                                } else if (uploadSpec.getSource().isGeneratedKeyPair()) {
                                    content = getGeneratedContent(uploadSpec.getSource().getValue());
                                } else {
                                    content = job.getExperiment().getExperimentSpecificationFileManager().getBytes(uploadSpec.getSource());
                                }

                                // A single file reports its total before the transfer and the full
                                // count after it, so progress goes straight from zero to complete.
                                uploadProgressTracker.setTotalBytes(content.length);
                                uploadFile(sftpClient, remotePath, name, uploadSpec.getPermissions(), content);
                                uploadProgressTracker.setCurrentBytes(content.length);
                            }
                            LOG.debug("ExperimentSpecification.upload successfully uploaded {} to {} on {}", name, remotePath, node.getClientId());
                            eSpecLogger.firePostUploadSuccess(logId, uploadSpec, remotePath, clientId);
                        } catch (IOException ex) {
                            LOG.error("Error while uploading {} to {} on {}", name, remotePath, node.getClientId(), ex);
                            updateMessage(String.format("Error while uploading %s to %s on %s: %s", name, remotePath, node.getClientId(), ex.getMessage()));
                            eSpecLogger.firePostUploadFail(logId, uploadSpec, remotePath, clientId, "Error while uploading " + name + " to " + remotePath + " on " + node.getClientId(), ex);
                            // The first failing upload ends the state, and the remaining uploads
                            // for this node are not attempted.
                            return ExperimentTaskStatus.FAILED;
                        }
                    }
                } catch (IOException e) {
                    LOG.error("Failed to create SSH SFTP client", e);
                    // Unlike a per-item failure, this throws a JFedException instead of returning
                    // FAILED.
                    throw new JFedException("Failed to create SSH SFTP client", e);
                }
                return ExperimentTaskStatus.SUCCESS;
            }


            /**
             * Creates one directory with the given permission string when it is missing. It does
             * not create parents. Any exception from stat is treated as the directory being
             * absent, and an existing path is left unchanged, permissions included.
             */
            private void makeDir(SFTPClient sftpClient, String remotePath, String dirPerm) throws IOException {
                final SFTPEngine engine = sftpClient.getSFTPEngine();
                int targetDirMask = ChModPermissionsUtil.toMask(dirPerm);
                FileAttributes targetDirAtts = new FileAttributes.Builder().withPermissions(targetDirMask).withType(FileMode.Type.DIRECTORY).build();

                boolean hasDir;
                try {
                    FileAttributes stats = engine.stat(remotePath);
                    hasDir = stats != null;
                } catch (Exception e) {
                    hasDir = false;
                }

                if (!hasDir) {
                    LOG.debug("ExperimentSpecification.upload creating dir {} on {}", remotePath, node.getClientId());
                    engine.makeDir(remotePath, targetDirAtts);
                    // The chmod after makeDir sets the exact mask, as in the dir state.
                    sftpClient.chmod(remotePath, targetDirMask);
                } else {
                    LOG.debug("ExperimentSpecification.upload saw that dir {} on {} already exists", remotePath, node.getClientId());
                }
            }

            /**
             * Sends the bytes through a ByteArraySshjFile carrying the given name and permission
             * string, then chmods the remote file to the mask of perm.
             */
            private void uploadFile(SFTPClient sftpClient, String remotePath, String name, String perm, byte[] content) throws IOException {
                int targetFileMask = ChModPermissionsUtil.toMask(perm);
                LOG.debug("ExperimentSpecification.upload is uploading {} ({} bytes) to {} on {} with perm={}", name, content.length, remotePath, node.getClientId(), perm);
                sftpClient.getFileTransfer().upload(new ByteArraySshjFile(name, content, perm), remotePath);
                sftpClient.chmod(remotePath, targetFileMask);
            }

            /**
             * Serves the generated key-pair sources. A private-key id yields the PEM text and a
             * public-key id yields an OpenSSH authorized_keys line, both UTF-8 encoded. Any other
             * id throws UnsupportedOperationException.
             */
            private byte[] getGeneratedContent(String generatedContentId) {
                if (ESpecConstants.isPrivateKey(generatedContentId)) {
                    if (experiment.getKeypairs() == null || experiment.getKeypairs().isEmpty())
                        throw new IllegalStateException("\"generated\" source \""+generatedContentId+"\" used, but experiment has no keypairs");
                    // Uses the first value that the keypairs map's iterator returns, so the map's
                    // iteration order decides which key pair is used.
                    KeyPair keyPair = experiment.getKeypairs().values().iterator().next();
                    assert keyPair != null;
                    assert keyPair.getPrivate() != null;

                    char[] privateKeyChars = KeyUtil.privateKeyToPem(keyPair.getPrivate());
                    return new String(privateKeyChars).getBytes(StandardCharsets.UTF_8);
                } else if (ESpecConstants.isPublicKey(generatedContentId)) {
                    if (experiment.getKeypairs() == null || experiment.getKeypairs().isEmpty())
                        throw new IllegalStateException("\"generated\" source \""+generatedContentId+"\" used, but experiment has no keypairs");
                    KeyPair keyPair = experiment.getKeypairs().values().iterator().next();
                    assert keyPair != null;
                    assert keyPair.getPublic() != null;

                    String publicKeyString = KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(keyPair.getPublic());
                    return publicKeyString.getBytes(StandardCharsets.UTF_8);
                } else {
                    throw new UnsupportedOperationException("Unsupported \"generated\" source \"" + generatedContentId + "\"");
                }
            }

            /**
             * Maps the three supported meta ids to bytes: the manifest XML, the experiment-info
             * JSON, or the node's client id. Any other id throws UnsupportedOperationException. A
             * new ESpecMetaFileCreator is built on each call.
             */
            private byte[] getMetaContent(@Nonnull String metaContentId, @Nonnull RspecNode node) {
                ESpecMetaFileCreator metaFileCreator = new ESpecMetaFileCreator(experiment, geniUser);

                if (metaContentId.equals("manifest.xml")) {
                    return metaFileCreator.getManifestXml();
                } else if (metaContentId.equals("experiment-info.json")) {
                    return metaFileCreator.getExperimentInfoJson();
                } else if (metaContentId.equals("client_id.txt")) {
                    // This parameter hides the slice's node field. A null node or client id yields
                    // placeholder text instead of an exception, so the upload still goes ahead.
                    if (node == null)
                        return "INTERNAL ERROR: Unknown node".getBytes(Charsets.UTF_8);
                    if (node.getClientId() == null)
                        return "INTERNAL ERROR: Unknown client_id for node".getBytes(Charsets.UTF_8);

                    return node.getClientId().getBytes(Charsets.UTF_8);
                } else {
                    throw new UnsupportedOperationException("Unsupported \"meta\" value \"" + metaContentId + "\"");
                }
            }

        }
    }

}
