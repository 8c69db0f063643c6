/*
 * Prepares nodes for a software experiment: directories are created and their permissions set,
 * then files are uploaded over SSH/SFTP for every request RSpec node that the experiment
 * specification targets. The constructor builds one slice per node that needs work. Each slice
 * opens SSH through the job, runs a directory state, and then runs an upload state only if the
 * directory state succeeded. Both states record the resolved remote dir, file and log paths in
 * shared maps keyed by (clientId, spec), which callers read through the
 * getRemotePath/getRemoteLogPath getters once the slices are done. Events go to the experiment's
 * ESpecLogger around each phase.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.espec.ESpecLogic;
import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.model.DirSpec;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeSpec;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeWithLogSpec;
import be.zalbera.ilabt.jfed.espec.model.UploadSpec;
import be.zalbera.ilabt.jfed.espec.parser.ESpecConstants;
import be.zalbera.ilabt.jfed.espec.util.ChModPermissionsUtil;
import be.zalbera.ilabt.jfed.espec.util.ESpecLogger;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SetupSoftwareExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.SlicedState;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateSlice;
import be.zalbera.ilabt.jfed.highlevel.util.ByteArraySshjFile;
import be.zalbera.ilabt.jfed.highlevel.util.ExternalFileUtil;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.util.Pair;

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
 * Runs one slice per node needing dirs, executes, uploads or the ansible role; the slice list is
 * fixed in the constructor, and executeState runs the slices through the superclass before firing
 * the pre-execute event.
 */
@SuppressWarnings("JavadocReference")
public class ExperimentSpecificationServicesDirsAndUploadsState extends SlicedState<ExperimentSpecificationServicesDirsAndUploadsState.ExperimentSpecificationServiceDirsAndUploadsStateSlice> {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentSpecificationServicesDirsAndUploadsState.class);

    @Nonnull
    private final SetupSoftwareExperimentJob setupSoftwareExperimentJob;
    @Nonnull
    private final Experiment experiment;
    @Nonnull
    private final ExperimentSpecification experimentSpecification;
    @Nonnull
    private final ESpecBundle experimentSpecificationBundle;
    @Nonnull
    private final ESpecLogger eSpecLogger;


    @Nonnull
    private final List<ExperimentSpecificationServiceDirsAndUploadsStateSlice> slices;

    /**
     * Maps (clientId, DirContent) to the absolute directory path, always ending in '/', that
     * SetupDirsState resolved for that node; as a ConcurrentHashMap it accepts puts from several
     * slices at once without extra locking.
     */
    private final ConcurrentHashMap<Pair<String, ESpecConstants.DirContent>, String> remotePathByDirClientIdAndDirContent = new ConcurrentHashMap<>();
    /**
     * Maps (clientId, upload/execute/ansible spec) to the full remote file path; an entry is added
     * only after that file's upload and chmod succeed, and lookups depend on the spec's
     * equals/hashCode through Pair.
     */
    private final ConcurrentHashMap<Pair<String, UploadLikeSpec>, String> remotePathByClientIdAndUploadLikeSpec = new ConcurrentHashMap<>();
    /**
     * Maps (clientId, spec) to the remote log path derived from the spec's log setting, filled in
     * only for specs that have a non-null log.
     */
    private final ConcurrentHashMap<Pair<String, UploadLikeWithLogSpec>, String> remoteLogPathByClientIdAndUploadLikeWithLogSpec = new ConcurrentHashMap<>();


    /**
     * Fails with IllegalStateException when the experiment has no specification or bundle, so
     * every later method can rely on both fields being non-null.
     */
    protected ExperimentSpecificationServicesDirsAndUploadsState(@Nonnull SetupSoftwareExperimentJob job) {
        super("Execute ExperimentSpecification Dir And Upload Steps");
        this.setupSoftwareExperimentJob = job;
        this.experiment = job.getExperiment();
        eSpecLogger = experiment.getExperimentSpecificationLogger();
        experiment.requireSlice();

        if (experiment.getExperimentSpecification() == null)
            throw new IllegalStateException("Internal error, ExperimentSpecificationServicesDirsAndUploadsState created for experiment without ExperimentSpecification");
        if (experiment.getExperimentSpecificationBundle() == null)
            throw new IllegalStateException("Internal error, ExperimentSpecificationServicesDirsAndUploadsState created for experiment without ExperimentSpecification (bundle)");

        experimentSpecification = experiment.getExperimentSpecification();
        experimentSpecificationBundle = experiment.getExperimentSpecificationBundle();

        // Checked only when assertions are enabled; getGeneratedContent checks the keypairs again
        // at use time.
        assert(experiment.getKeypairs() != null);

        slices = new ArrayList<>();

        RequestRspecSource requestRspecSource = experiment.getSlice().getRequestRspec();

        // The model stays null when there is no request RSpec; the FX model type is requested
        // because node client ids come from FXRspecNode.
        FXModelRspec model = (requestRspecSource == null) ? null : (FXModelRspec)requestRspecSource.getModelRspec(ModelRspecType.FX);
        assert(model != null);
        // With assertions disabled, a missing model is not fatal: a warning is logged and the
        // slice list stays empty, so the state runs nothing.
        if (model == null) {
            LOG.warn("ExperimentSpecificationServicesDirsAndUploadsState will do nothing because there is no usable request RSpec");
            return;
        }
        for (FXRspecNode node: model.getNodes()) {
            String nodeId = node.getClientId();
            // Nodes without a client_id are skipped here because the slice constructor would
            // reject them and no spec can target them.
            if (nodeId == null) continue;

            // A node gets a slice if at least one dir, execute or upload spec must run on it
            // according to ESpecLogic.mustRunOn; the three checks are OR-ed together.
            boolean neededOnNode = experimentSpecification.getDirs().stream().anyMatch(s -> ESpecLogic.mustRunOn(nodeId, experimentSpecification, s));
            neededOnNode |= experimentSpecification.getExecutes().stream().anyMatch(s -> ESpecLogic.mustRunOn(nodeId, experimentSpecification, s));
            neededOnNode |= experimentSpecification.getUploads().stream().anyMatch(s -> ESpecLogic.mustRunOn(nodeId, experimentSpecification, s));

            //the ansible node always needs a slice
            if (ESpecLogic.isAnsibleNode(nodeId, experimentSpecification)) {
                // The ansible node gets a slice even when no other spec targets it, because
                // ansible files are uploaded in UploadState.
                neededOnNode = true;
            }

            if (neededOnNode) {
                slices.add(new ExperimentSpecificationServiceDirsAndUploadsStateSlice(job, node));
            }
        }
    }

    /**
     * The pre-execute event fires after all slices have run and whatever status they returned; it
     * is skipped only if super.executeState throws.
     */
    @Override
    protected @Nonnull ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
        ExperimentTaskStatus res = super.executeState(job);

        eSpecLogger.firePreExecute();

        return res;
    }

    @Override
    public Collection<ExperimentSpecificationServiceDirsAndUploadsStateSlice> getSlices() {
        return slices;
    }

    /** only succeeds (non-null) after all DirState slices have run successfully */
    @Nullable public String getRemotePath(@Nonnull ESpecConstants.DirContent dirContent, @Nonnull String clientId) {
        return remotePathByDirClientIdAndDirContent.get(new Pair<>(clientId, dirContent));
    }

    /** only succeeds (non-null) after all UploadState slices have run successfully */
    @Nullable public String getRemotePath(@Nonnull UploadLikeSpec uploadLikeSpec, @Nonnull String clientId) {
        // Returns null for specs that were skipped on this node, failed, or have not run yet.
        return remotePathByClientIdAndUploadLikeSpec.get(new Pair<>(clientId, uploadLikeSpec));
    }

    /** only succeeds (non-null) after all UploadState slices have run successfully */
    @Nullable public String getRemoteLogPath(@Nonnull UploadLikeWithLogSpec spec, @Nonnull String clientId) {
        return remoteLogPathByClientIdAndUploadLikeWithLogSpec.get(new Pair<>(clientId, spec));
    }

    /**
     * A standalone state that asks the job to close every SSH connection it holds, and reports
     * SUCCESS unless that call throws.
     */
    public class AssureAllSshClosedStateSlice extends State {
        protected AssureAllSshClosedStateSlice() {
            super("Close All SSH Connections");
        }

        @Override
        protected @Nonnull ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
            setupSoftwareExperimentJob.closeAllSshConnections();
            return ExperimentTaskStatus.SUCCESS;
        }
    }

    /**
     * Creates a fresh state object on each call, so each caller gets its own status.
     */
    public AssureAllSshClosedStateSlice getAssureAllSshClosedStateSlice() {
        return new AssureAllSshClosedStateSlice();
    }

    /**
     * Per-node worker; ssh and externalFileUtil are null until statefulRun sets them, and the
     * nested states and dirPathToAbsolutePath throw IllegalStateException if used before that.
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

        @SuppressWarnings("ConstantConditions")
        public ExperimentSpecificationServiceDirsAndUploadsStateSlice(@Nonnull Job<?> job, @Nonnull FXRspecNode node) {
            super(job);
            this.node = node;
            if (node.getClientId() == null)
                throw new IllegalStateException("Only nodes with a client_id can be used in an ExperimentSpecification");
            clientId = node.getClientId();
        }

        /**
         * Turns a dir spec path into an absolute path ending in '/': a path starting with '/' only
         * gets the slash, as in "/opt/app" becoming "/opt/app/", while a '~' path is rebuilt on
         * the remote home dir, as in "~" with home "/users/x" becoming "/users/x/". Paths are
         * expected to start with one of these two characters, and only an assertion checks this.
         */
        private String dirPathToAbsolutePath(String dirPath) {
            if (externalFileUtil == null)
                throw new IllegalStateException("externalFileUtil == null");

            boolean absolutePath = dirPath.startsWith("/");
            assert(absolutePath || dirPath.startsWith("~"));
            if (absolutePath) {
                return assureEndWithSlash(dirPath);
            } else {
                String homeDir = assureEndWithSlash(externalFileUtil.getHomeDir());
                return assureEndWithSlash(homeDir + ((dirPath.length() > 1) ? dirPath.substring(1) : ""));
            }
        }

        @Override
        public String getName() {
            return "ExperimentSpecification steps for node " + node.getClientId();
        }

        @Override
        public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
            try {
                ssh = setupSoftwareExperimentJob.getSSHClient(node, this);
            } catch (SetupSoftwareExperimentJob.SshException e) {
                //abort the statefulRun without throwing an error
                LOG.warn("Aborting ExperimentSpecificationServiceDirsAndUploadsStateSlice.statefulRun due to SSH comnection problem", e);
                return ExperimentTaskStatus.FAILED;
            }
            assert(ssh != null);
            // The helper is bound to this node's SSH client; home dir lookups for path expansion
            // go through it.
            externalFileUtil = new ExternalFileUtil(ssh);

            eSpecLogger.firePreDir();

            SetupDirsState setupDirState = new SetupDirsState();
            setAndRunState(setupDirState);
            // The summary event reports success or failure before the early return, so listeners
            // always hear the outcome of the dir phase.
            eSpecLogger.firePostDirAll(setupDirState.getStatus() == ExperimentTaskStatus.SUCCESS);
            if (setupDirState.getStatus() != ExperimentTaskStatus.SUCCESS)
                return ExperimentTaskStatus.FAILED;

            eSpecLogger.firePreUpload();

            UploadState uploadState = new UploadState();
            try {
                setAndRunState(uploadState);
            } finally {
                // Fired from finally, so the upload summary is reported even when the upload state
                // throws, with success false in that case unless the status was already SUCCESS.
                eSpecLogger.firePostUploadAll(uploadState.getStatus() == ExperimentTaskStatus.SUCCESS);
            }
            if (uploadState.getStatus() != ExperimentTaskStatus.SUCCESS)
                return ExperimentTaskStatus.FAILED;

            return ExperimentTaskStatus.SUCCESS;
        }

        /**
         * Makes sure every dir spec targeting this node exists as a directory with the spec's
         * permissions. Missing directories are created along with any missing parents, and
         * existing directories are only chmod-ed.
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

                //iterate over a copy of the dirs list
                List<DirSpec> dirs = new ArrayList<>(experimentSpecification.getDirs());
                for (DirSpec dirSpec : dirs) {
                    if (!ESpecLogic.mustRunOn(clientId, experimentSpecification, dirSpec))
                        continue;

                    final String remotePath = dirPathToAbsolutePath(dirSpec.getPath());
                    // All directories created for this spec, intermediate parents included, get
                    // this same permission mask.
                    final int targetDirMask = ChModPermissionsUtil.toMask(dirSpec.getPermissions());
                    final FileAttributes targetDirAtts = new FileAttributes.Builder().withPermissions(targetDirMask).withType(FileMode.Type.DIRECTORY).build();

                    // The path is recorded before any SFTP work, so it is present in the map even
                    // if creating the directory then fails.
                    if (dirSpec.getDirContent() != null)
                        remotePathByDirClientIdAndDirContent.put(new Pair<>(clientId, dirSpec.getDirContent()), remotePath);

                    // Each dir spec opens and closes its own SFTP client through
                    // try-with-resources.
                    try (SFTPClient sftpClient = ssh.newSFTPClient()) {
                        // statExistence returns null when the path does not exist, which is what
                        // selects the create branch.
                        FileAttributes att = sftpClient.statExistence(remotePath);
                        LOG.debug("ExperimentSpecification.dir checked dir {} on {}. exists={}", remotePath, node.getClientId(), att != null);
                        if (att == null) {
                            //path does not exist, create it
                            SFTPEngine engine = sftpClient.getSFTPEngine();
                            {
                                // Walks upward from the target until it reaches an existing
                                // ancestor, pushing each missing path on top of the stack, so pops
                                // come out parent first. For /a/b/c with only /a present, /a/b/c
                                // and then /a/b are pushed, and /a/b is created before /a/b/c.
                                Deque<String> dirsToMake = new LinkedList<>();

                                PathComponents current = engine.getPathHelper().getComponents(remotePath);
                                while (true) {
                                    FileAttributes attrs = sftpClient.statExistence(current.getPath());
                                    if (attrs == null) {
                                        //dir does not exist, it will have to be created. Push to TOP of stack, so it is created first.
                                        dirsToMake.push(current.getPath());
                                        // The loop ends once an ancestor exists, at the latest at
                                        // the root, which always stats as present.
                                        current = engine.getPathHelper().getComponents(current.getParent());
                                    } else {
                                        //current DOES exist. If it is a directory that is what we want!
                                        if (attrs.getType() == FileMode.Type.DIRECTORY) {
                                            //we can start creating dirs from here.
                                            LOG.debug("ExperimentSpecification.dir must create dirs {}", dirsToMake);
                                        } else {
                                            // An existing non-directory along the path aborts the
                                            // state with IllegalStateException; the IOException
                                            // handler below does not catch it, so no failure event
                                            // is fired for this spec.
                                            throw new IllegalStateException("Error while creating dir " + remotePath + " -> " + current.getPath() + " exists but is not a directory");
                                        }
                                        break;
                                    }
                                }

                                while (!dirsToMake.isEmpty()) {
                                    final String dirToMake = dirsToMake.pop();
                                    LOG.debug("ExperimentSpecification.dir creating {} on {}", dirToMake, node.getClientId());
                                    engine.makeDir(dirToMake, targetDirAtts);
                                    // An explicit chmod follows makeDir, so the final mode equals
                                    // the spec's mask however the server applied the attributes
                                    // passed to mkdir.
                                    sftpClient.chmod(dirToMake, targetDirMask);
                                }
                            }
                        } else {
                            if (att.getType() == FileMode.Type.DIRECTORY) {
                                // An existing directory is not recreated, but its permissions are
                                // still forced to the spec's mask.
                                sftpClient.chmod(remotePath, targetDirMask);
                            } else {
                                throw new IllegalStateException("Error while checking dir " + remotePath + ", it already exists but is not a directory");
                            }

                        }
                        eSpecLogger.firePostDir(dirSpec, remotePath, clientId, true);
                    } catch (IOException ex) {
                        // The first dir that fails stops the loop and returns FAILED; later dir
                        // specs for this node are not attempted.
                        LOG.error("Error while creating dir {} on {}", remotePath, node.getClientId(), ex);
                        updateMessage(String.format("Error while creating dir %s on %s: %s", remotePath, node.getClientId(), ex.getMessage()));

                        eSpecLogger.firePostDir(dirSpec, remotePath, clientId, false);
                        return ExperimentTaskStatus.FAILED;
                    }
                }

                return ExperimentTaskStatus.SUCCESS;
            }
        }

        /**
         * Uploads every upload, execute and ansible spec that must run on this node through one
         * SFTP client, resolves each target path, sets permissions, and records file and log paths
         * for later states.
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

                // Blocks until the experiment's file manager is ready, since file contents are
                // read from it below.
                job.getExperiment().getExperimentSpecificationFileManager().waitUntilReady();

                //collect uploads and executes in a new list
                List<UploadLikeSpec> uploads = new ArrayList<>(experimentSpecification.getUploads());
                uploads.addAll(experimentSpecification.getExecutes());

                List<UploadLikeSpec> ansibleUploads = new ArrayList<>();

                if (experimentSpecification.getAnsible() != null) {
                    ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsibleHostSpec().getUploadLists());
                    ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsibleHostSpec().getExecuteLists());
                    ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsibleGalaxySpecs());
                    ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsiblePlaybookSpecs());
                    //these are also uploads, so on this node, add them
                    uploads.addAll(ansibleUploads);
                }

                LOG.debug("ExperimentSpecification.upload There are " + uploads.size()+ " uploads needed, of which " + ansibleUploads.size() + " are ansible file uploads.");
                LOG.debug("ExperimentSpecification.upload Files to be uploaded: " + uploads.stream().map(UploadLikeSpec::getSource).map(FileSource::getBasename).collect(Collectors.joining(", ")));

                String uploadDirSpecPath = null;
                String scriptDirSpecPath = null;
                String ansibleDirSpecPath = null;
                // Unlike SetupDirsState, only the dir's node list is checked here, and a null list
                // means all nodes. If several dirs carry the same content kind, the last match
                // wins.
                for (DirSpec dirSpec : experimentSpecification.getDirs()) {
                    if ((dirSpec.getNodes() != null && !dirSpec.getNodes().contains(clientId)))
                        continue;

                    if (dirSpec.isScriptContent())
                        scriptDirSpecPath = dirPathToAbsolutePath(dirSpec.getPath());
                    if (dirSpec.isUploadContent())
                        uploadDirSpecPath = dirPathToAbsolutePath(dirSpec.getPath());
                    if (dirSpec.isAnsibleContent())
                        ansibleDirSpecPath = dirPathToAbsolutePath(dirSpec.getPath());
                }
                assert(scriptDirSpecPath != null);
                assert(uploadDirSpecPath != null);
                // IOExceptions outside the per-file try, such as from opening or closing the SFTP
                // client, are turned into JFedException.
                try (SFTPClient sftpClient = ssh.newSFTPClient()) {
                    for (UploadLikeSpec uploadSpec : uploads) {
                        if (!ESpecLogic.mustRunOn(clientId, experimentSpecification, uploadSpec)) {
                            LOG.debug("ExperimentSpecification.upload skips {} on {}  (ansNode={} ansSub={})", uploadSpec.getSource().getBasename(), clientId,
                                    ESpecLogic.isAnsibleNode(clientId, experimentSpecification), ESpecLogic.isAnsibleSubPart(uploadSpec, experimentSpecification));
                            continue;
                        }

                        byte[] content;
                        // Generated key pair sources are created from the experiment's keypairs;
                        // any other source is read as bytes from the file manager.
                        if (uploadSpec.getSource().isGeneratedKeyPair()) {
                            content = getGeneratedContent(uploadSpec.getSource().getValue());
                        } else {
                            content = job.getExperiment().getExperimentSpecificationFileManager().getBytes(uploadSpec.getSource());
                        }

                        assert(externalFileUtil != null);

                        final String remotePath;
                        // Without an explicit path, the file goes into the directory for its kind
                        // under its source basename. Ansible sub-parts are checked first, so an
                        // ansible execute goes to the ansible dir and not the script dir. For
                        // example, ExecuteSpec "run.sh" with script dir "/opt/s/" becomes
                        // "/opt/s/run.sh"; with no script dir and home "/users/x" it becomes
                        // "/users/x/run.sh". An ansible part with no ansible dir goes to
                        // "/users/x/ansible/".
                        if (uploadSpec.getPath() == null) {
                            if (ESpecLogic.isAnsibleSubPart(uploadSpec, experimentSpecification)) {
                                if (ansibleDirSpecPath != null)
                                    remotePath = assureEndWithSlash(convertHomeDir(ansibleDirSpecPath, externalFileUtil.getHomeDir())) + uploadSpec.getSource().getBasename();
                                else
                                    remotePath = assureEndWithSlash(externalFileUtil.getHomeDir()) + "ansible/" + uploadSpec.getSource().getBasename();
                            } else if (uploadSpec instanceof UploadSpec) {
                                if (uploadDirSpecPath != null)
                                    remotePath = assureEndWithSlash(convertHomeDir(uploadDirSpecPath, externalFileUtil.getHomeDir())) + uploadSpec.getSource().getBasename();
                                else
                                    remotePath = assureEndWithSlash(externalFileUtil.getHomeDir()) + uploadSpec.getSource().getBasename();
                            } else if (uploadSpec instanceof ExecuteSpec) {
                                if (scriptDirSpecPath != null)
                                    remotePath = assureEndWithSlash(convertHomeDir(scriptDirSpecPath, externalFileUtil.getHomeDir())) + uploadSpec.getSource().getBasename();
                                else
                                    remotePath = assureEndWithSlash(externalFileUtil.getHomeDir()) + uploadSpec.getSource().getBasename();
                            } else {
                                throw new RuntimeException("BUG: uploadSpec of unknown class " + uploadSpec.getClass().getName());
                            }
                        } else {
                            // An explicit path is used as given, except that a leading '~' is
                            // expanded to the remote home dir.
                            remotePath = convertHomeDir(uploadSpec.getPath(), externalFileUtil.getHomeDir());
                        }

                        String name = externalFileUtil.getBasename(remotePath);

                        int targetFileMask = ChModPermissionsUtil.toMask(uploadSpec.getPermissions());

                        try {
                            LOG.debug("ExperimentSpecification.upload is uploading {} ({} bytes) to {} on {}", name, content.length,remotePath,  node.getClientId());
                            // The in-memory bytes are uploaded as a file named after the remote
                            // basename, then chmod-ed to the spec's mask so the final mode does
                            // not depend on how the upload applied permissions.
                            sftpClient.getFileTransfer().upload(new ByteArraySshjFile(name, content, uploadSpec.getPermissions()), remotePath);
                            sftpClient.chmod(remotePath, targetFileMask);

                            remotePathByClientIdAndUploadLikeSpec.put(new Pair<>(clientId, uploadSpec), remotePath);
                            if (uploadSpec instanceof UploadLikeWithLogSpec) {
                                UploadLikeWithLogSpec es = (UploadLikeWithLogSpec)uploadSpec;
                                if (es.getLog() != null) {
                                    final String remoteLogPath;
                                    // A log name without '/' is placed next to the uploaded file;
                                    // for remotePath "/opt/s/run.sh" and log "run.log", a
                                    // path-only value of "/opt/s" gives "/opt/s/run.log". A log
                                    // with '/' is used as a path, with '~' expanded.
                                    if (!es.getLog().contains("/")) {
                                        String dir = externalFileUtil.getPathOnly(remotePath);
                                        remoteLogPath = assureEndWithSlash(dir) + es.getLog();
                                    } else {
                                        remoteLogPath = convertHomeDir(es.getLog(), externalFileUtil.getHomeDir());
                                    }
                                    remoteLogPathByClientIdAndUploadLikeWithLogSpec.put(new Pair<>(clientId, es), remoteLogPath);
                                }
                            }
                            eSpecLogger.firePostUpload(uploadSpec, remotePath, clientId, true);
                        } catch (IOException ex) {
                            // The first failing upload ends the loop with FAILED; later specs are
                            // not uploaded and their paths stay out of the maps.
                            LOG.error("Error while uploading {} to {} on {}", name, remotePath, node.getClientId(), ex);
                            updateMessage(String.format("Error while uploading %s to %s on %s: %s", name, remotePath, node.getClientId(), ex.getMessage()));

                            eSpecLogger.firePostUpload(uploadSpec, remotePath, clientId, false);
                            return ExperimentTaskStatus.FAILED;
                        }
                    }
                } catch (IOException e) {
                    throw new JFedException("Failed to create SSH SFTP client", e);
                }
                return ExperimentTaskStatus.SUCCESS;
            }

            /**
             * Builds the bytes for a generated source from the first keypair in the experiment's
             * map iteration order. A private key id gives the PEM text and a public key id gives
             * an OpenSSH authorized_keys line, both UTF-8 encoded; any other id throws
             * UnsupportedOperationException, and a missing or empty keypair map throws
             * IllegalStateException.
             */
            private byte[] getGeneratedContent(String generatedContentId) {
                if (ESpecConstants.isPrivateKey(generatedContentId)) {
                    //private key
                    if (experiment.getKeypairs() == null || experiment.getKeypairs().isEmpty())
                        throw new IllegalStateException("\"generated\" source \"" + generatedContentId + "\" used, but experiment has no keypairs");

                    //uses the first keypair
                    KeyPair keyPair = experiment.getKeypairs().values().iterator().next();
                    assert(keyPair !=null);
                    assert(keyPair.getPrivate() !=null);

                    char[] privateKeyChars = KeyUtil.privateKeyToPem(keyPair.getPrivate());
                    return new String(privateKeyChars).getBytes(StandardCharsets.UTF_8);
                } else if (ESpecConstants.isPublicKey(generatedContentId)) {
                    //public key
                    if (experiment.getKeypairs() == null || experiment.getKeypairs().isEmpty())
                        throw new IllegalStateException("\"generated\" source \"" + generatedContentId + "\" used, but experiment has no keypairs");

                    //uses the first keypair
                    KeyPair keyPair = experiment.getKeypairs().values().iterator().next();
                    assert(keyPair !=null);
                    assert(keyPair.getPublic() !=null);

                    String publicKeyString = KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(keyPair.getPublic());
                    return publicKeyString.getBytes(StandardCharsets.UTF_8);
                } else {
                    throw new UnsupportedOperationException("Unsupported \"generated\" source \"" + generatedContentId + "\"");
                }
            }
        }
    }

    /**
     * Expands a leading '~' to the home dir: with home "/users/x", "~/logs" becomes
     * "/users/x/logs", "~logs" becomes "/users/x/logs", and "~" becomes "/users/x/". Paths that do
     * not start with '~', such as "/tmp/a", are returned unchanged.
     */
    @Nonnull
    private static String convertHomeDir(@Nonnull String path, @Nonnull String homeDirPath) {
        if (path.startsWith("~/") && path.length() > 2) {
            return assureEndWithSlash(homeDirPath) + path.substring(2);
        } else if (path.startsWith("~") && path.length() > 1) {
            return assureEndWithSlash(homeDirPath) + path.substring(1);
        } else if (path.equals("~")) {
            return assureEndWithSlash(homeDirPath);
        } else {
            return path;
        }
    }

    /**
     * Idempotent: "/opt/s/" stays as it is, and "/opt/s" becomes "/opt/s/", so joining a file name
     * after it gives exactly one separator.
     */
    @Nonnull
    private static String assureEndWithSlash(@Nonnull String path) {
        if (path.endsWith("/"))
            return path;
        return path + "/";
    }

    /**
     * Prepends '/' only when it is missing, so "tmp" becomes "/tmp" and "/tmp" is returned
     * unchanged.
     */
    @Nonnull
    private static String assureStartWithSlash(@Nonnull String path) {
        if (path.startsWith("/"))
            return path;
        return "/" + path;
    }
}
