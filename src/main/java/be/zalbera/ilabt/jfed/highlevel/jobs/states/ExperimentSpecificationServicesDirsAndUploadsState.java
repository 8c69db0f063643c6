/*
 * Runs the experiment specification's directory and upload steps on each node of a slice, over SSH
 * and SFTP. The constructor reads the request RSpec and builds one slice per node that has a
 * client_id and needs work. The outer executeState fires the global pre-events, lets SlicedState
 * run the slices, and then reports overall results from two flags that all slices share. Each
 * slice opens an SSH connection, then runs SetupDirsState and then UploadState; a failed directory
 * step stops that node before any upload. Upload sources come from the experiment's file manager,
 * generated key material or generated meta files.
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
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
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
 * The type parameter ties SlicedState to the inner per-node slice class, whose instances are kept
 * in the slices list and returned by getSlices.
 */
public class ExperimentSpecificationServicesDirsAndUploadsState extends SlicedState<ExperimentSpecificationServicesDirsAndUploadsState.ExperimentSpecificationServiceDirsAndUploadsStateSlice> {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentSpecificationServicesDirsAndUploadsState.class);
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
    @Nonnull
    private final ESpecLogger eSpecLogger;
    @Nonnull
    private final RemotePathResolver remotePathResolver;

    // NOTE: any fail status on any of these counts only for the individual node, but then still a global "fail"
    private final AtomicBoolean anyDirFailed = new AtomicBoolean(false);
    /**
     * Set by a slice when its UploadState does not end with SUCCESS, and never reset. The outer
     * executeState reads it in its finally block to report the overall upload result, just as
     * anyDirFailed is used for directories.
     */
    private final AtomicBoolean anyUploadFailed = new AtomicBoolean(false);

    @Nonnull
    private final List<ExperimentSpecificationServiceDirsAndUploadsStateSlice> slices;

    /**
     * Fails fast with IllegalStateException when the experiment has no specification or no bundle.
     * It then selects the nodes that need a slice; slices can only be added here, so the set of
     * nodes is fixed once construction ends.
     */
    protected ExperimentSpecificationServicesDirsAndUploadsState(
            @Nonnull final SetupSoftwareExperimentJob job,
            @Nonnull RemotePathResolver remotePathResolver,
            @Nonnull final GeniUser geniUser) {
        super("Execute ExperimentSpecification Dir And Upload Steps");
        this.setupSoftwareExperimentJob = job;
        this.remotePathResolver = remotePathResolver;

        this.geniUser = geniUser;

        this.experiment = job.getExperiment();
        this.eSpecLogger = experiment.getExperimentSpecificationLogger();

        // Runs before getSlice() is used below to read the request RSpec.
        this.experiment.requireSlice();
        if (experiment.getExperimentSpecification() == null) {
            throw new IllegalStateException("Internal error, ExperimentSpecificationServicesDirsAndUploadsState created for experiment without ExperimentSpecification");
        }
        if (experiment.getExperimentSpecificationBundle() == null) {
            throw new IllegalStateException("Internal error, ExperimentSpecificationServicesDirsAndUploadsState created for experiment without ExperimentSpecification (bundle)");
        }

        this.experimentSpecification = experiment.getExperimentSpecification();
        this.experimentSpecificationBundle = experiment.getExperimentSpecificationBundle();

        assert experiment.getKeypairs() != null;

        this.slices = new ArrayList<>();

        RequestRspecSource requestRspecSource = experiment.getSlice().getRequestRspec();
        // The model stays null when the slice has no request RSpec source; in that case the state
        // ends up with an empty slice list.
        FXModelRspec model = requestRspecSource==null?null:(FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX);
        assert model != null;

        if (model == null) {
            LOG.warn("ExperimentSpecificationServicesDirsAndUploadsState will do nothing because there is no usable request RSpec");
            return;
        }

        // Each node is checked against every dir, execute and upload spec. Nodes without a
        // client_id are skipped, because the slice constructor would reject them.
        for (FXRspecNode node : model.getNodes()) {
            String nodeId = node.getClientId();
            if (nodeId == null)
                continue; // only added nodes with client_id

            Collection<String> ansibleGroups = node.getAnsibleGroups();
            boolean neededOnNode = experimentSpecification.getDirs().stream()
                    .anyMatch(s -> ESpecLogic.mustRunOn(nodeId, ansibleGroups, experimentSpecification, s))
                    ;
            // Execute specs count as work because UploadState also uploads their sources. For
            // example, a node matched only by an execute spec still gets a slice.
            neededOnNode |= experimentSpecification.getExecutes().stream()
                    .anyMatch(s -> ESpecLogic.mustRunOn(nodeId, ansibleGroups, experimentSpecification, s))
                    ;
            neededOnNode |= experimentSpecification.getUploads().stream()
                    .anyMatch(s -> ESpecLogic.mustRunOn(nodeId, ansibleGroups, experimentSpecification, s))
                    ;
            // The Ansible node always gets a slice, because the Ansible host uploads, galaxy specs
            // and playbook specs are added to the upload candidates in UploadState and may target
            // it.
            if (ESpecLogic.isAnsibleNode(nodeId, experimentSpecification)) {
                neededOnNode = true;
            }

            if (neededOnNode) {
                slices.add(new ExperimentSpecificationServiceDirsAndUploadsStateSlice(job, node));
            }
        }
    }

    @Override
    @Nonnull
    protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
        // The global pre-events fire once, before any slice runs. Per-node events are fired later
        // from inside each slice.
        eSpecLogger.firePreDir();
        eSpecLogger.firePreUpload();
        ExperimentTaskStatus res;
        try {
            // The superclass runs the slices and gives back the combined status.
            res = super.executeState(job);
        } catch(Throwable t) {
            LOG.error("Failing due to exception in super.executeState", t);
            ExperimentTaskStatus failedStatus = ExperimentTaskStatus.FAILED;
            // The throwable is logged and rethrown unchanged. Because the finally block still
            // runs, the post-dir and post-upload events are fired either way, but firePreExecute
            // is reached only on a normal return.
            throw t;
        } finally {
            // Each overall result is true only if no slice set the matching flag. A slice that
            // fails to get its SSH connection returns before setting either flag.
            eSpecLogger.firePostDirAll(!anyDirFailed.get());
            eSpecLogger.firePostUploadAll(!anyUploadFailed.get());
        }
        eSpecLogger.firePreExecute();

        return res;
    }

    @Override
    public Collection<ExperimentSpecificationServiceDirsAndUploadsStateSlice> getSlices() {
        return slices;
    }

    /**
     * One slice per selected node. The ssh and externalFileUtil fields stay null until statefulRun
     * sets them, and the two nested states read them through the enclosing instance.
     */
    public class ExperimentSpecificationServiceDirsAndUploadsStateSlice extends StateSlice {
        @Nonnull
        protected final FXRspecNode node;
        @Nonnull
        protected final String clientId;

        @Nullable
        private SSHClient ssh;
        @Nullable
        private ExternalFileUtil externalFileUtil;

        public ExperimentSpecificationServiceDirsAndUploadsStateSlice(@Nonnull final Job<?> job, @Nonnull FXRspecNode node) {
            super(job);
            this.node = node;

            // The check repeats the outer constructor's filter, so clientId can be @Nonnull.
            if (node.getClientId() == null)
                throw new IllegalStateException("Only nodes with a client_id can be used in an ExperimentSpecification");

            clientId = node.getClientId();
        }

        @Override
        public String getName() {
            return "ExperimentSpecification steps for node "+clientId;
        }

        @Override
        public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
            try {
                // The connection comes from the owning job. An SshException ends the slice with
                // FAILED before any per-node dir or upload event is fired.
                ssh = setupSoftwareExperimentJob.getSSHClient(node, this);
            } catch (JobWithSshConnectionManager.SshException e) {
                LOG.warn("Aborting ExperimentSpecificationServiceDirsAndUploadsStateSlice.statefulRun due to SSH connection problem", e);
                // TODO: produce message
                return ExperimentTaskStatus.FAILED;
            }
            assert ssh != null; // if no SSH connection possible, exception will be thrown

            // This must happen before the nested states run, because both throw
            // IllegalStateException when ssh or externalFileUtil is still null.
            externalFileUtil = new ExternalFileUtil(ssh);

            eSpecLogger.firePreDir(clientId);
            SetupDirsState setupDirState = new SetupDirsState();
            // The finally block makes sure the shared flag and the per-node post event are updated
            // even if setAndRunState throws. The status is then checked again outside it so that
            // the method can return FAILED.
            try {
                this.setAndRunState(setupDirState);
            } finally {
                if (setupDirState.getStatus() != ExperimentTaskStatus.SUCCESS) {
                    anyDirFailed.set(true);
                }
                eSpecLogger.firePostDirNode(clientId, setupDirState.getStatus()==ExperimentTaskStatus.SUCCESS);
            }
            // After a directory failure the method returns early: UploadState is never created and
            // no upload events are fired for this node.
            if (setupDirState.getStatus() != ExperimentTaskStatus.SUCCESS) {
                LOG.error("Failing because setupDirState.getStatus()="+setupDirState.getStatus());
                return ExperimentTaskStatus.FAILED;
            }

            eSpecLogger.firePreUpload(clientId);
            UploadState uploadState = new UploadState();
            try {
                this.setAndRunState(uploadState);
            } finally {
                if (uploadState.getStatus() != ExperimentTaskStatus.SUCCESS) {
                    anyUploadFailed.set(true);
                }
                eSpecLogger.firePostUploadNode(clientId, uploadState.getStatus()==ExperimentTaskStatus.SUCCESS);
            }
            if (uploadState.getStatus() != ExperimentTaskStatus.SUCCESS) {
                LOG.error("Failing because uploadState.getStatus()="+uploadState.getStatus());
                return ExperimentTaskStatus.FAILED;
            }

            return ExperimentTaskStatus.SUCCESS;
        }

        /**
         * Makes sure each directory spec that applies to this node exists on the node as a
         * directory with the spec's permissions, creating missing parent directories along the
         * way.
         */
        public class SetupDirsState extends State {
            protected SetupDirsState() {
                super("Checking (and possible creating) dirs on " + node.getClientId());
            }

            @Nonnull
            @Override
            protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
                if (ssh == null)
                    throw new IllegalStateException("ssh == null");

                if (externalFileUtil == null)
                    throw new IllegalStateException("externalFileUtil == null");

                // Specs are processed in list order, and the first failure stops the loop.
                List<DirSpec> dirs = new ArrayList<>(experimentSpecification.getDirs());
                for (DirSpec dirSpec : dirs) {
                    if (ESpecLogic.mustRunOn(clientId, node.getAnsibleGroups(), experimentSpecification, dirSpec)) {
                        String remotePath = remotePathResolver.getRemotePath(dirSpec, clientId);

                        long logId = ESpecLogger.getNextLogId();
                        // The spec's permission string is turned into the numeric mode. It is used
                        // both as the mkdir attributes and for the chmod calls that follow.
                        int targetDirMask = ChModPermissionsUtil.toMask(dirSpec.getPermissions());
                        FileAttributes targetDirAtts = new FileAttributes.Builder().withPermissions(targetDirMask).withType(FileMode.Type.DIRECTORY).build();

                        if (dirSpec.getDirContent() != null) {
                            assert remotePath != null; // with upload, dest must be specified!
                        }

                        eSpecLogger.firePreDir(logId, dirSpec, remotePath, clientId);
                        try (SFTPClient sftpClient = ssh.newSFTPClient()) {
                            // sshj's statExistence returns null when the path does not exist, so
                            // null sends control down the creation branch.
                            FileAttributes att = sftpClient.statExistence(remotePath);
                            LOG.debug("ExperimentSpecification.dir checked dir {} on {}. exists={}", remotePath, node.getClientId(), att != null);

                            if (att == null) {
                                // recursive dir creation
                                SFTPEngine engine = sftpClient.getSFTPEngine();

                                // Walks upward from the target until it finds an existing
                                // directory, pushing each missing path onto the stack. For
                                // example, for /a/b/c where only /a exists, /a/b/c is pushed first
                                // and then /a/b, so /a/b is on top.
                                Deque<String> dirsToMake = new LinkedList<>();
                                PathComponents current = engine.getPathHelper().getComponents(remotePath);
                                while (true) {
                                    // An existing non-directory anywhere on the path throws
                                    // IllegalStateException. That is not an IOException, so it
                                    // escapes the catch below and no firePostDirFail is sent.
                                    FileAttributes attrs = sftpClient.statExistence(current.getPath());
                                    if (attrs == null) {
                                        dirsToMake.push(current.getPath());
                                        current = engine.getPathHelper().getComponents(current.getParent());
                                    } else if (attrs.getType() != FileMode.Type.DIRECTORY) {
                                        // Quit if exists and is not a directory
                                        throw new IllegalStateException("Error while creating dir " + remotePath + " -> " + current.getPath() + " exists but is not a directory");
                                    } else {
                                        // The walk always ends at an existing directory or with an
                                        // exception.
                                        break; // found dir that exists
                                    }
                                }

                                LOG.debug("ExperimentSpecification.dir must create dirs {}", dirsToMake);
                                // Create all the directories in the stack
                                while (!dirsToMake.isEmpty()) {
                                    // Popping gives parents before children. In the /a/b/c
                                    // example, /a/b is made first and then /a/b/c.
                                    String dirToMake = dirsToMake.pop();
                                    LOG.debug("ExperimentSpecification.dir creating {} on {}", dirToMake, node.getClientId());
                                    engine.makeDir(dirToMake, targetDirAtts);
                                    // Each directory is chmodded after makeDir because the server
                                    // applies its umask to the mode given at creation.
                                    sftpClient.chmod(dirToMake, targetDirMask); // needed to override umask
                                }
                            } else if (att.getType() != FileMode.Type.DIRECTORY) {
                                // As above, this IllegalStateException is not caught here and
                                // leaves executeState without a fail event.
                                throw new IllegalStateException("Error while checking dir " + remotePath + ", it already exists but is not a directory");
                            } else {
                                // TODO: decide if this path should also try to chmod...
                                // directory exists, but maybe we need to update permissions
                                sftpClient.chmod(remotePath, targetDirMask);
                            }

                            // The success event fires only after the directory exists and its mode
                            // has been set. A separate SFTP session is opened and closed for each
                            // directory spec.
                            eSpecLogger.firePostDirSuccess(logId, dirSpec, remotePath, clientId);
                        } catch (IOException ex) {
                            LOG.error("Error while creating dir {} on {}", remotePath, node.getClientId(), ex);
                            this.updateMessage(String.format("Error while creating dir %s on %s: %s", remotePath, node.getClientId(), ex.getMessage()));

                            eSpecLogger.firePostDirFail(logId, dirSpec, remotePath, clientId, "Error while creating dir " + remotePath + " on " + node.getClientId(), ex);
                            // Any IOException, including one from opening or closing the SFTP
                            // client, fails the whole state at the first failing spec, and the
                            // remaining specs are not attempted.
                            return ExperimentTaskStatus.FAILED;
                        }
                    }
                }

                return ExperimentTaskStatus.SUCCESS;
            }
        }

        /**
         * Uploads to this node every applicable source-backed file from uploads, executes and the
         * Ansible configuration. It uses one SFTP session for the whole node.
         */
        public class UploadState extends State {
            protected UploadState() {
                super("Uploading files on " + node.getClientId());
            }

            @Nonnull
            @Override
            protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
                if (ssh == null)
                    throw new IllegalStateException("ssh == null");

                if (externalFileUtil == null)
                    throw new IllegalStateException("externalFileUtil == null");

                try {
                    // The file manager fetches resources elsewhere. Uploads only start once it
                    // reports ready without error, and any exception here, including the one
                    // raised for the error flag, turns into FAILED with a message.
                    job.getExperiment().getExperimentSpecificationFileManager().waitUntilReady();
                    if (job.getExperiment().getExperimentSpecificationFileManager().getErrorOccured())
                        throw new RuntimeException("Error fetching ESpec resources for upload");
                } catch(Exception e) {
                    LOG.error("Error fetching ESpec resources for upload", e);
                    this.updateMessage("Error fetching ESpec resources for upload: "+e.getMessage());
                    return ExperimentTaskStatus.FAILED;
                }

                // The candidate list holds plain uploads and executes, followed by the Ansible
                // entries when Ansible is configured. Candidates are not yet filtered per node;
                // that happens inside the loop.
                List<UploadLikeSpec> posUploads = new ArrayList<>(experimentSpecification.getUploads());
                posUploads.addAll(experimentSpecification.getExecutes());

                List<UploadLikeSpec> ansibleUploads = new ArrayList<>();
                if (experimentSpecification.getAnsible() != null) {
                    ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsibleHostSpec().getUploadLists());
                    ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsibleHostSpec().getExecuteLists());
                    ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsibleGalaxySpecs());
                    ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsiblePlaybookSpecs());

                    // extra vars files:
                    for (AnsiblePlaybookSpec ansiblePlaybookSpec : experimentSpecification.getAnsible().getAnsiblePlaybookSpecs()) {
                        // An extra-vars file is added only when the playbook says it has one and
                        // the spec object is actually present.
                        if (ansiblePlaybookSpec.hasExtraVarsJsonFileSpec() && (ansiblePlaybookSpec.getExtraVarsJsonFileSpec() != null)) {
                            ansibleUploads.add(ansiblePlaybookSpec.getExtraVarsJsonFileSpec());
                        }
                    }

                    // Without Ansible, ansibleUploads stays empty, and the debug line below
                    // reports 0 for it.
                    posUploads.addAll(ansibleUploads);
                }

                // Specs without a source describe files already on the node. They are only logged
                // and never uploaded.
                List<UploadLikeSpec> localFiles = posUploads.stream().filter(f -> f.getSource() == null).collect(Collectors.toList());

                List<UploadLikeSpec> uploads = posUploads.stream().filter(f -> f.getSource() != null).collect(Collectors.toList());

                LOG.debug("ExperimentSpecification.upload There are " + uploads.size() + " uploads needed.");
                LOG.debug("ExperimentSpecification.upload There are " + localFiles.size()+" files already present on the nodes.");
                LOG.debug("ExperimentSpecification.upload Of these there are "+ansibleUploads.size()+" ansible file uploads or already present files.");
                LOG.debug("ExperimentSpecification.upload Files to be uploaded: " + uploads.stream().map(UploadLikeSpec::getDesc).collect(Collectors.joining(", ")));
                LOG.debug("ExperimentSpecification.upload Files already present: " + localFiles.stream().map(UploadLikeSpec::getDesc).collect(Collectors.joining(", ")));

                // The SFTP session is shared by all uploads of this node. An IOException from
                // opening or closing it becomes a JFedException, while per-upload IOExceptions are
                // caught inside the loop and return FAILED.
                try (SFTPClient sftpClient = ssh.newSFTPClient()) {
                    for (UploadLikeSpec uploadSpec : uploads) {
                        // A log id is drawn for every candidate, including the ones skipped just
                        // below.
                        long logId = ESpecLogger.getNextLogId();

                        if (uploadSpec.getSource() == null)
                            throw new RuntimeException("Internal assumption failed");

                        // Skipped specs fire no events; the debug line records whether this is the
                        // Ansible node and whether the spec belongs to the Ansible part.
                        if (! ESpecLogic.mustRunOn(clientId, node.getAnsibleGroups(), experimentSpecification, uploadSpec)) {
                            LOG.debug("ExperimentSpecification.upload skips {} on {}  (ansNode={} ansSub={})",
                                    uploadSpec.getDesc(), clientId,
                                    ESpecLogic.isAnsibleNode(clientId, experimentSpecification),
                                    ESpecLogic.isAnsibleSubPart(uploadSpec, experimentSpecification));
                            continue;
                        }

                        assert externalFileUtil != null;
                        // The remote path is resolved per node, so the same spec can land in
                        // different places on different nodes.
                        String remotePath = remotePathResolver.getRemotePath(uploadSpec, clientId);
                        assert remotePath != null; // with upload, dest must be specified!
                        UploadProgressTracker uploadProgressTracker = new UploadProgressTrackerImpl();

                        eSpecLogger.firePreUpload(logId, uploadSpec, remotePath, clientId, uploadProgressTracker);
                        // The basename of the destination names the uploaded file, and it is also
                        // used for directory entries whose own base filename is empty.
                        String name = ExternalFileUtil.getBasename(remotePath);

                        try {
                          boolean isDir = job.getExperiment().getExperimentSpecificationFileManager().isDir(uploadSpec.getSource());

                          if (isDir) {
                            // RECURSIVE DIR UPLOAD

                            // TODO: do some cleaner checks here, maybe this should be part of the ESpec.checks step?
                            // TODO: check if remote path already exists as dir, or do a complicated "force overwrite" type of copy for directories
                            if (!remotePath.endsWith("/"))
                              remotePath = remotePath + "/";

                            LOG.debug("ExperimentSpecification.upload starts recursive dir upload from {} to {} on {}", uploadSpec.getSource().getValue(), remotePath, node.getClientId());

                            // Two passes are made over the directory contents: the first adds up
                            // the sizes of the file entries to set the total for the progress
                            // tracker, and the second uploads them.
                            int totalByteCount = 0;
                            Iterator<ExperimentSpecificationFileManager.DirFileBytes> filesToUpload = job.getExperiment().getExperimentSpecificationFileManager().getDirBytes(uploadSpec.getSource());
                            while (filesToUpload.hasNext()) {
                              ExperimentSpecificationFileManager.DirFileBytes dirFileBytes = filesToUpload.next();
                              if (!dirFileBytes.isDir())
                                  totalByteCount += dirFileBytes.getContent().length;
                            }
                            uploadProgressTracker.setTotalBytes(totalByteCount);

                            int currentUploadedByteCount = 0;
                            // A fresh iterator is needed because the first pass used up the
                            // previous one.
                            filesToUpload = job.getExperiment().getExperimentSpecificationFileManager().getDirBytes(uploadSpec.getSource());
                            while (filesToUpload.hasNext()) {
                              ExperimentSpecificationFileManager.DirFileBytes dirFileBytes = filesToUpload.next();

                              String curRemotePath = remotePath + dirFileBytes.getFullRelativePath();

                              // Directory entries get a fixed u=rwx mode, while files get the
                              // spec's permissions. makeDir creates a single level only, so an
                              // entry's parent directory must already exist when the entry is
                              // reached.
                              if (dirFileBytes.isDir()) {
                                // TODO: base on content of file, maybe something more specific, but that will lead to lots of settings in ESpec model...
                                makeDir(sftpClient, curRemotePath, "u=rwx");
                              } else {
                                // The same permissions are applied to every file in the directory.
                                uploadFile(sftpClient, curRemotePath, dirFileBytes.getBaseFilename().isEmpty()? name : dirFileBytes.getBaseFilename(),
                                    uploadSpec.getPermissions(), dirFileBytes.getContent());

                                // The running total goes up after each file, so progress moves
                                // from zero towards the total set by the first pass.
                                currentUploadedByteCount += dirFileBytes.getContent().length;
                                uploadProgressTracker.setCurrentBytes(currentUploadedByteCount);
                              }

                              LOG.debug("ExperimentSpecification.upload finished recursive dir upload");
                            }
                          } else {
                            // SINGLE FILE UPLOAD

                            LOG.debug("ExperimentSpecification.upload starts single file upload from {} to {} on {}", uploadSpec.getSource().getValue(), remotePath, node.getClientId());

                            // Normal file upload or other content

                            byte[] content;
                            // A source is one of three kinds: a META source is built from
                            // experiment data, a generated keypair source is produced from the
                            // experiment's keys, and anything else is read through the file
                            // manager.
                            if (uploadSpec.getSource().getType() == FileSource.SourceType.META) {
                              content = getMetaContent(uploadSpec.getSource().getValue(), node);
                            } else if (uploadSpec.getSource().isGeneratedKeyPair()) {
                              content = getGeneratedContent(uploadSpec.getSource().getValue());
                            } else {
                              content = job.getExperiment().getExperimentSpecificationFileManager().getBytes(uploadSpec.getSource());
                            }

                            // For a single file, progress jumps straight from zero to the full
                            // length once uploadFile returns.
                            uploadProgressTracker.setTotalBytes(content.length);
                            uploadFile(sftpClient, remotePath, name, uploadSpec.getPermissions(), content);
                            uploadProgressTracker.setCurrentBytes(content.length);
                          }
                          // For a directory source, success is reported once, only after every
                          // entry has been created or uploaded.
                          eSpecLogger.firePostUploadSuccess(logId, uploadSpec, remotePath, clientId);
                        } catch (IOException ex) {
                            LOG.error("Error while uploading {} to {} on {}", name, remotePath, node.getClientId(), ex);
                            this.updateMessage(String.format("Error while uploading %s to %s on %s: %s", name, remotePath, node.getClientId(), ex.getMessage()));

                            eSpecLogger.firePostUploadFail(logId, uploadSpec, remotePath, clientId, "Error while uploading " + name + " to " + remotePath + " on " + node.getClientId(), ex);
                            // The first failing upload fails the state, and later specs are not
                            // attempted. Exceptions other than IOException, such as those from
                            // getGeneratedContent or getMetaContent, propagate without
                            // firePostUploadFail.
                            return ExperimentTaskStatus.FAILED;
                        }

                    }
                } catch (IOException ex) {
                    throw new JFedException("Failed to create SSH SFTP client", ex);
                }

                return ExperimentTaskStatus.SUCCESS;
            }

            /**
             * Creates one directory level with the given permission string, then chmods it to
             * override the server umask, as SetupDirsState does. It does not create missing
             * parents.
             */
            private void makeDir(SFTPClient sftpClient, String remotePath, String dirPerm) throws IOException {
              SFTPEngine engine = sftpClient.getSFTPEngine();

              int targetDirMask = ChModPermissionsUtil.toMask(dirPerm);
              FileAttributes targetDirAtts = new FileAttributes.Builder().withPermissions(targetDirMask).withType(FileMode.Type.DIRECTORY).build();

              // TODO: based on content of file, maybe something more specific, but that will lead to lots of settings in ESpec model...
              LOG.debug("ExperimentSpecification.upload creating dir {} on {}", remotePath, node.getClientId());
              engine.makeDir(remotePath, targetDirAtts);
              sftpClient.chmod(remotePath, targetDirMask); // needed to override umask
            }

            /**
             * Writes the bytes in memory to the remote path through sshj's file transfer, passing
             * name and perm along with the content, then chmods the result so that the umask does
             * not weaken the requested mode.
             */
            private void uploadFile(SFTPClient sftpClient, String remotePath, String name, String perm, byte[] content) throws IOException {
              int targetFileMask = ChModPermissionsUtil.toMask(perm);

              LOG.debug("ExperimentSpecification.upload is uploading {} ({} bytes) to {} on {} with perm={}", name, content.length, remotePath, node.getClientId(), perm);
              sftpClient.getFileTransfer().upload(new ByteArraySshjFile(name, content, perm), remotePath);
              sftpClient.chmod(remotePath, targetFileMask); // needed to override umask
            }


            /**
             * Returns the first keypair from the experiment's keypair map, taken in the map's
             * iteration order: the private key as PEM text, or the public key in OpenSSH
             * authorized_keys form, both encoded as UTF-8. Any other id throws
             * UnsupportedOperationException, and an empty or null keypair map throws
             * IllegalStateException.
             */
            private byte[] getGeneratedContent(String generatedContentId) {
                byte[] generatedContent;
                if (ESpecConstants.isPrivateKey(generatedContentId)) {
                    String privateKeyContent;
                    if ((experiment.getKeypairs() != null) && (!experiment.getKeypairs().isEmpty())) {
                        KeyPair keyPair = experiment.getKeypairs().values().iterator().next();
                        assert keyPair != null;
                        assert keyPair.getPrivate() != null;
                        char[] privateKeyChars = KeyUtil.privateKeyToPem(keyPair.getPrivate());
                        privateKeyContent = new String(privateKeyChars);
                        generatedContent = privateKeyContent.getBytes(StandardCharsets.UTF_8);

                        return generatedContent;
                    } else {
                        throw new IllegalStateException("\"generated\" source \""+generatedContentId+"\" used, but experiment has no keypairs");
                    }
                } else if (ESpecConstants.isPublicKey(generatedContentId)) {
                    String publicKeyContent;
                    if ((experiment.getKeypairs() != null) && (!experiment.getKeypairs().isEmpty())) {
                        KeyPair keyPair = experiment.getKeypairs().values().iterator().next();
                        assert keyPair != null;
                        assert keyPair.getPublic() != null;
                        publicKeyContent = KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(keyPair.getPublic());
                        generatedContent = publicKeyContent.getBytes(StandardCharsets.UTF_8);

                        return generatedContent;
                    } else {
                        throw new IllegalStateException("\"generated\" source \""+generatedContentId+"\" used, but experiment has no keypairs");
                    }
                } else {
                    throw new UnsupportedOperationException("Unsupported \"generated\" source \""+generatedContentId+"\"");
                }
            }

            /**
             * Supports three meta ids: manifest.xml and experiment-info.json come from a new
             * ESpecMetaFileCreator, and client_id.txt holds the node's client_id. For
             * client_id.txt, a missing node or client_id gives a placeholder error text as the
             * file content instead of an exception; any other id throws
             * UnsupportedOperationException.
             */
            private byte[] getMetaContent(@Nonnull String metaContentId, @Nonnull RspecNode node) {
                ESpecMetaFileCreator metaFileCreator = new ESpecMetaFileCreator(experiment, geniUser);

                if (metaContentId.equals("manifest.xml"))
                    return metaFileCreator.getManifestXml();
                else if (metaContentId.equals("experiment-info.json"))
                    return metaFileCreator.getExperimentInfoJson();
                else if (metaContentId.equals("client_id.txt"))
                    if (node == null)
                        return ("INTERNAL ERROR: Unknown node").getBytes(Charsets.UTF_8);
                    else if (node.getClientId() == null)
                        return "INTERNAL ERROR: Unknown client_id for node".getBytes(Charsets.UTF_8);
                    else
                        return node.getClientId().getBytes(Charsets.UTF_8);
                else // unsupported meta
                    throw new UnsupportedOperationException("Unsupported \"meta\" value \"" + metaContentId + "\"");
            }
        }
    }
}
