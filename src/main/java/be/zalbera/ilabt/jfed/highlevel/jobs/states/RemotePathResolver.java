/*
 * Works out absolute paths on one experiment node for the dirs, uploads, executes and Ansible
 * items of an experiment specification, and for their remote log files. The public getters first
 * call resolvePathsIfNeeded, which opens an SSH-backed ExternalFileUtil for the node to learn its
 * home dir. It then fills four concurrent maps keyed by (client id, spec or dir key). Relative
 * paths are placed under the matching upload, script or Ansible dir, or under the home dir when
 * none applies. The static helpers handle the slash and "~" rewriting.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.espec.ESpecLogic;
import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.DirSpec;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeSpec;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeWithLogSpec;
import be.zalbera.ilabt.jfed.espec.model.UploadSpec;
import be.zalbera.ilabt.jfed.espec.parser.ESpecConstants;
import be.zalbera.ilabt.jfed.espec.parser.ESpecDefaults;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.highlevel.jobs.JobWithSshConnectionManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.SetupSoftwareExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.util.ExternalFileUtil;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javafx.util.Pair;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.schmizz.sshj.SSHClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemotePathResolver
{

    private static final Logger LOG = LoggerFactory.getLogger(RemotePathResolver.class);

    /**
     * Job that supplies the SSH connection to each node.
     */
    @Nonnull
    private final SetupSoftwareExperimentJob setupSoftwareExperimentJob;
    @Nonnull
    private final Experiment experiment;
    @Nonnull
    private final ExperimentSpecification experimentSpecification;

    /**
     * Looked up by node client id in getExternalFileUtil before a new ExternalFileUtil is built.
     */
    @Nonnull
    private final Map<String, ExternalFileUtil> externalFileUtilByClientId = new HashMap<>();
    /**
     * When true, resolvePathsIfNeeded(RspecNode) returns at once without touching the maps.
     */
    @Nullable
    private boolean resolvedPaths = false;

    public RemotePathResolver(@Nonnull SetupSoftwareExperimentJob job) {
        // Takes the experiment and its specification from the job itself.
        this(job, job.getExperiment(), job.getExperiment().getExperimentSpecification());
    }
    public RemotePathResolver(@Nonnull SetupSoftwareExperimentJob setupSoftwareExperimentJob, @Nonnull Experiment experiment, @Nonnull ExperimentSpecification experimentSpecification) {
        this.setupSoftwareExperimentJob = setupSoftwareExperimentJob;
        this.experiment = experiment;
        this.experimentSpecification = experimentSpecification;
    }

    /**
     * Returns the entry stored for the node's client id if there is one; otherwise wraps a fresh
     * SSH client from the job for this node.
     */
    private ExternalFileUtil getExternalFileUtil(@Nonnull RspecNode node) throws JFedException, InterruptedException {
        final String clientId = node.getClientId();

        final ExternalFileUtil res = externalFileUtilByClientId.get(clientId);
        if (res != null)
            return res;

        SSHClient ssh;
        try {
            ssh = setupSoftwareExperimentJob.getSSHClient(node, null);
        } catch (JobWithSshConnectionManager.SshException e) {
            // The SshException is logged with its cause and replaced by an unchecked
            // RuntimeException, so callers get no checked SSH error.
            LOG.warn("Aborting in RemotePathResolver due to SSH connection problem", e);
            throw new RuntimeException("Aborting in RemotePathResolver due to SSH connection problem");
        }
        assert ssh != null;

        return new ExternalFileUtil(ssh);
    }


    /**
     * Result maps shared by all getters; each getter returns null when no path was stored for its
     * (client id, key) pair, e.g. when the dir or upload does not run on that node.
     */
    private final ConcurrentHashMap<Pair<String, ESpecConstants.DirContent>, String> remotePathByDirClientIdAndDirContent = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Pair<String, String>, String> remotePathByClientIdAndPlainDirPath = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Pair<String, UploadLikeSpec>, String> remotePathByClientIdAndUploadLikeSpec = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Pair<String, UploadLikeWithLogSpec>, String> remoteLogPathByClientIdAndUploadLikeWithLogSpec = new ConcurrentHashMap<>();

    @Nullable
    public String getRemotePath(@Nonnull ESpecConstants.DirContent dirContent, @Nonnull String clientId) throws JFedException, InterruptedException {
        // Resolution runs first so the map can hold this node's entries before the lookup.
        resolvePathsIfNeeded(clientId);
        return remotePathByDirClientIdAndDirContent.get(new Pair<>(clientId, dirContent));
    }
    @Nullable
    public String getRemotePath(@Nonnull DirSpec dirSpec, @Nonnull String clientId) throws JFedException, InterruptedException {
        // A dir without a content type is looked up by its path.
        if (dirSpec.getDirContent() == null) {
            resolvePathsIfNeeded(clientId);
            return remotePathByClientIdAndPlainDirPath.get(new Pair<>(clientId, dirSpec.getPath()));
        }
        // A dir with a content type is stored under that content, so it is answered by the
        // DirContent lookup.
        return getRemotePath(dirSpec.getDirContent(), clientId);
    }

    @Nullable
    public String getRemotePath(@Nonnull UploadLikeSpec uploadLikeSpec, @Nonnull String clientId) throws JFedException, InterruptedException {
        resolvePathsIfNeeded(clientId);
        return remotePathByClientIdAndUploadLikeSpec.get(new Pair<>(clientId, uploadLikeSpec));
    }

    @Nullable
    public String getRemoteLogPath(@Nonnull UploadLikeWithLogSpec spec, @Nonnull String clientId) throws JFedException, InterruptedException {
        resolvePathsIfNeeded(clientId);
        return remoteLogPathByClientIdAndUploadLikeWithLogSpec.get(new Pair<>(clientId, spec));
    }

    /**
     * Turns a dir path into an absolute path with a trailing slash. The path must start with "/"
     * or "~". Example: home "/users/x" and "~/scripts" give "/users/x/scripts/"; "~data" gives
     * "/users/x/data/".
     */
    private String dirPathToAbsolutePath(ExternalFileUtil externalFileUtil, String dirPath) {
        if (externalFileUtil == null)
            throw new IllegalStateException("externalFileUtil == null");

        final boolean absolutePath = dirPath.startsWith("/");
        assert (absolutePath || dirPath.startsWith("~"));
        if (absolutePath)
            return assureEndWithSlash(dirPath);

        final String homeDir = assureEndWithSlash(externalFileUtil.getHomeDir());
        return assureEndWithSlash(homeDir + dirPath.substring(dirPath.startsWith("~/") ? 2 : 1));
    }


    /**
     * Chooses the base dir for a relative path. Ansible sub-parts are checked first, so they go
     * under the Ansible dir, or "ansible/" in the home dir, even when they are uploads or
     * executes. Otherwise an UploadSpec goes under the upload dir and an ExecuteSpec under the
     * script dir, each falling back to the home dir. Example: ExecuteSpec "run.sh" with script dir
     * "/users/x/scripts/" gives "/users/x/scripts/run.sh".
     */
    @Nonnull
    private String makeRelativePathAbsolute(@Nonnull UploadLikeSpec uploadSpec, @Nonnull ExternalFileUtil externalFileUtil,
                                            @Nullable String uploadDirSpecPath, @Nullable String scriptDirSpecPath, @Nullable String ansibleDirSpecPath,
                                            @Nonnull String path) {
        if (ESpecLogic.isAnsibleSubPart(uploadSpec, experimentSpecification)) {
            if (ansibleDirSpecPath != null)
                return assureEndWithSlash(convertHomeDir(ansibleDirSpecPath, externalFileUtil.getHomeDir())) + path;

            // no ansible dir known: fall back to "ansible/" in the home dir
            return assureEndWithSlash(externalFileUtil.getHomeDir()) + "ansible/" + path;
        } else {
            if (uploadSpec instanceof UploadSpec) {
                if (uploadDirSpecPath != null)
                    return assureEndWithSlash(convertHomeDir(uploadDirSpecPath, externalFileUtil.getHomeDir())) + path;
                return assureEndWithSlash(externalFileUtil.getHomeDir()) + path;
            } else if (uploadSpec instanceof ExecuteSpec) {
                if (scriptDirSpecPath != null)
                    return assureEndWithSlash(convertHomeDir(scriptDirSpecPath, externalFileUtil.getHomeDir())) + path;
                return assureEndWithSlash(externalFileUtil.getHomeDir()) + path;
            } else {
                throw new RuntimeException("BUG: uploadSpec of unknown class " + uploadSpec.getClass().getName());
            }
        }
    }

    /**
     * Absolute paths are returned unchanged, with no trailing slash added. "~" paths are rebased
     * on the home dir, and only paths with neither prefix use the dir rules.
     */
    @Nonnull
    private String makeAnyPathAbsolute(@Nonnull UploadLikeSpec uploadSpec, @Nonnull ExternalFileUtil externalFileUtil,
                                       @Nullable String uploadDirSpecPath, @Nullable String scriptDirSpecPath, @Nullable String ansibleDirSpecPath,
                                       @Nonnull String path) {
        final boolean absolutePath = path.startsWith("/");
        final boolean homePath = path.startsWith("~");
        final boolean relativePath = !absolutePath && !homePath;

        if (absolutePath)
            return path;
        if (homePath)
            return convertHomeDir(path, externalFileUtil.getHomeDir());

        assert relativePath;
        return makeRelativePathAbsolute(uploadSpec, externalFileUtil, uploadDirSpecPath, scriptDirSpecPath, ansibleDirSpecPath, path);
    }

    /**
     * With no explicit path, the file keeps its source's last path component, e.g. source
     * "data/file.txt" becomes "file.txt", placed by the relative-path rules. An explicit path may
     * be absolute, home-based or relative.
     */
    @Nonnull
    private String getRemotePath(@Nonnull ExternalFileUtil externalFileUtil, @Nullable String uploadDirSpecPath, @Nullable String scriptDirSpecPath, @Nullable String ansibleDirSpecPath,
                                 @Nonnull UploadLikeSpec uploadSpec) {
        if (uploadSpec.getPath() == null) {
            if (uploadSpec.getSource() == null) {
                throw new IllegalStateException("source and path should never both be null");
            }

            final String sourceBasename = removeParentDirs(uploadSpec.getSource().getBasename());

            return makeRelativePathAbsolute(uploadSpec, externalFileUtil, uploadDirSpecPath, scriptDirSpecPath, ansibleDirSpecPath, sourceBasename);
        } else {
            return makeAnyPathAbsolute(uploadSpec, externalFileUtil, uploadDirSpecPath, scriptDirSpecPath, ansibleDirSpecPath,
                    uploadSpec.getPath());
        }

    }

    /**
     * Finds the node with this client id in the slice's manifest RSpec; a slice with a manifest
     * must already exist.
     */
    public void resolvePathsIfNeeded(@Nonnull String clientId) throws JFedException, InterruptedException {
        assert(experiment.getSliceOrNull() != null);
        assert(experiment.getSlice().getManifestRspec() != null);
        ModelRspec manifestModel = experiment.getSlice().getManifestRspec().getImmutableModelRspec();
        assert(manifestModel != null);
        RspecNode node = manifestModel.getNodeByClientId(clientId);
        resolvePathsIfNeeded(node);
    }
    /**
     * Fills the result maps for one node. The dir base paths must be known before any upload path
     * can be built.
     */
    public void resolvePathsIfNeeded(@Nonnull RspecNode node) throws JFedException, InterruptedException {
        if (resolvedPaths)
            return;

        assert (experiment.getExperimentSpecificationFileManager() != null);

        final String clientId = node.getClientId();
        assert (clientId != null);

        ExternalFileUtil externalFileUtil = getExternalFileUtil(node);
        assert (externalFileUtil != null);

        // First pass: store the absolute path of each dir that must run on this node.
        List<DirSpec> dirs = new ArrayList<>(experimentSpecification.getDirs());

        // mustRunOn also takes the node's Ansible groups into account, not only its client id.
        for (DirSpec dirSpec : dirs) {
            if (ESpecLogic.mustRunOn(clientId, node.getAnsibleGroups(), experimentSpecification, dirSpec)) {
                String remotePath = dirPathToAbsolutePath(externalFileUtil, dirSpec.getPath());
                // A later dir with the same content type for this node overwrites the earlier map
                // entry.
                if (dirSpec.getDirContent() != null) {
                    remotePathByDirClientIdAndDirContent.put(new Pair<>(clientId, dirSpec.getDirContent()), remotePath);
                } else {
                    remotePathByClientIdAndPlainDirPath.put(new Pair<>(clientId, dirSpec.getPath()), remotePath);
                }
            }
        }

        // Collects every spec that needs a path: uploads, executes and, when Ansible is
        // configured, its host upload and execute lists, galaxy specs, playbooks and their
        // extra-vars JSON files.
        List<UploadLikeSpec> allUploads = new ArrayList<>(experimentSpecification.getUploads());
        allUploads.addAll(experimentSpecification.getExecutes());


        List<UploadLikeSpec> ansibleUploads = new ArrayList<>();
        if (experimentSpecification.getAnsible() != null) {
            ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsibleHostSpec().getUploadLists());
            ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsibleHostSpec().getExecuteLists());
            ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsibleGalaxySpecs());
            ansibleUploads.addAll(experimentSpecification.getAnsible().getAnsiblePlaybookSpecs());
            // An extra-vars file is added only when the playbook reports one and it is non-null.
            for (AnsiblePlaybookSpec ansiblePlaybookSpec : experimentSpecification.getAnsible().getAnsiblePlaybookSpecs())
                if (ansiblePlaybookSpec.hasExtraVarsJsonFileSpec() && ansiblePlaybookSpec.getExtraVarsJsonFileSpec() != null)
                    ansibleUploads.add(ansiblePlaybookSpec.getExtraVarsJsonFileSpec());

            allUploads.addAll(ansibleUploads);
        }

        String uploadDirSpecPath = null;
        String scriptDirSpecPath = null;
        String ansibleDirSpecPath = null;
        // Picks the base dirs for relative paths, using only the dir's node list, not Ansible
        // groups. A dir with no node list applies to every node. One dir may serve several content
        // kinds, and the last matching dir of each kind wins.
        for (DirSpec dirSpec : experimentSpecification.getDirs()) {
            final boolean useDir = dirSpec.getNodes() == null || dirSpec.getNodes().contains(clientId);
            if (!useDir)
                continue;

            if (dirSpec.isScriptContent())
                scriptDirSpecPath = dirPathToAbsolutePath(externalFileUtil, dirSpec.getPath());
            if (dirSpec.isUploadContent())
                uploadDirSpecPath = dirPathToAbsolutePath(externalFileUtil, dirSpec.getPath());
            if (dirSpec.isAnsibleContent())
                ansibleDirSpecPath = dirPathToAbsolutePath(externalFileUtil, dirSpec.getPath());
        }
        // A script dir and an upload dir are required; the Ansible dir may stay null and then
        // falls back to "ansible/" in the home dir.
        assert (scriptDirSpecPath != null);
        assert (uploadDirSpecPath != null);

        for (UploadLikeSpec uploadSpec : allUploads) {
            boolean remoteOnlyFile = uploadSpec.getSource() == null;

            // Checked per spec, but the node is the same each time, so a "fake" node gets no
            // upload, execute or log paths at all.
            if (Objects.equals(node.getSliverTypeName(), "fake")) {
                // no paths are resolved for "fake" nodes
                continue;
            }

            // Specs that do not run on this node or its Ansible groups get no entry, so their
            // getters return null.
            if (!ESpecLogic.mustRunOn(clientId, node.getAnsibleGroups(), experimentSpecification, uploadSpec))
                continue;


            String remotePath;
            remotePath = getRemotePath(externalFileUtil, uploadDirSpecPath, scriptDirSpecPath, ansibleDirSpecPath, uploadSpec);


            final String filename = ExternalFileUtil.getBasename(remotePath);
            // A source that the specification's file manager reports as a directory gets a
            // trailing slash, e.g. "/users/x/conf" becomes "/users/x/conf/".
            final boolean isDir = uploadSpec.getSource() != null && experiment.getExperimentSpecificationFileManager().isDir(uploadSpec.getSource());
            if (isDir && !remotePath.endsWith("/"))
                remotePath = remotePath + "/";
            remotePathByClientIdAndUploadLikeSpec.put(new Pair<>(clientId, uploadSpec), remotePath);


            // log
            if (uploadSpec instanceof UploadLikeWithLogSpec es) {
                // An explicit log setting wins. Otherwise a log name is derived from the remote
                // path only when the config stores remote logs by default; else no log path is
                // stored.
                final String baseLogPath;
                if (es.getLog() != null) {
                    baseLogPath = es.getLog();
                } else if (experimentSpecification.getConfig().isStoreRemoteLogsByDefault()) {
                    baseLogPath = ESpecDefaults.deriveAutomaticLogFile(remotePath);
                } else {
                    baseLogPath = null;
                }
                if (baseLogPath != null) {
                    final String remoteLogPath;
                    // A bare file name goes next to the upload or script. For example, "run.log"
                    // with remote path "/users/x/scripts/run.sh" gives "/users/x/scripts/run.log".
                    if (!baseLogPath.contains("/")) {
                        // is only a filename without a path:
                        // the log is put in the same dir as the upload/script.
                        final String dir = ExternalFileUtil.getPathOnly(remotePath);
                        remoteLogPath = assureEndWithSlash(dir) + baseLogPath;
                    } else {
                        // A value containing "/" is rebased only if it starts with "~"; any other
                        // value, even a relative one like "logs/a.log", is stored as written.
                        remoteLogPath = convertHomeDir(baseLogPath,
                                externalFileUtil.getHomeDir());
                    }

                    assert (remoteLogPath != null);
                    remoteLogPathByClientIdAndUploadLikeWithLogSpec.put(new Pair<>(clientId, es), remoteLogPath);

                }
            }
        }
    }

    /**
     * Replaces a leading "~/", "~" or the bare "~" with the home dir plus a slash. Example: "~/a"
     * and "~a" both become "/users/x/a" for home "/users/x". Paths without "~" come back
     * unchanged.
     */
    @Nonnull
    private static String convertHomeDir(@Nonnull String path, @Nonnull String homeDirPath) {
        if (path.startsWith("~/") && path.length() > 2)
            return assureEndWithSlash(homeDirPath) + path.substring(2);
        if (path.startsWith("~") && path.length() > 1)
            return assureEndWithSlash(homeDirPath) + path.substring(1);
        if (path.equals("~"))
            return assureEndWithSlash(homeDirPath);
        return path;
    }

    /**
     * Appends "/" only when missing, so "/a" and "/a/" both give "/a/".
     */
    @Nonnull
    private static String assureEndWithSlash(@Nonnull String p) {
        if (p.endsWith("/"))
            return p;
        return p + "/";
    }
    /**
     * Prepends "/" only when missing.
     */
    @Nonnull
    private static String assureStartWithSlash(@Nonnull String p) {
        if (p.startsWith("/"))
            return p;
        return "/" + p;
    }

    /**
     * Cuts the child dir plus its slash from the end of the path. For example, child "b" and
     * "/a/b/" give "/a/". A child of "/" leaves the path as it is.
     */
    @Nonnull
    private static String removeLastChildDir(@Nonnull String childDir, @Nonnull String path) {
        final String childDirS = assureEndWithSlash(childDir);
        if (childDir.equals("/"))
            return path;
        assert (path.endsWith(childDirS)) : "\"" + path + "\" does not end with \"" + childDirS + "\"";
        return path.substring(0, path.length() - childDirS.length());
    }

    /**
     * Cuts a known prefix from the path. For example, parent "/a/" and "/a/b" give "b". An empty
     * parent returns the path unchanged.
     */
    @Nonnull
    private static String removeParentDir(@Nonnull String parentPath, @Nonnull String path) {
        if (parentPath.isEmpty())
            return path;
        assert (path.startsWith(parentPath)) : "\"" + path + "\" does not start with \"" + parentPath + "\"";
        return path.substring(parentPath.length());
    }

    /**
     * Keeps only the last path component, including a trailing slash. For example, "a/b/c/" gives
     * "c/" and "a/b" gives "b". Strings without "/" or of at most two characters are returned as
     * they are.
     */
    @Nonnull
    private static String removeParentDirs(@Nonnull String path) {
        if (path.isEmpty() || path.indexOf('/') == -1 || path.length() <= 2)
            return path;

        // The search starts before the last character, so a trailing slash is not taken as the
        // separator.
        final int slash = path.lastIndexOf('/', path.length() - 2);
        if (slash == -1)
            return path;

        return path.substring(slash + 1, path.length());
    }

}
