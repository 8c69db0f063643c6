/*
 * Collects every file source named by an experiment specification and loads its content into a
 * shared map for later lookup. Sources come from uploads and executes, and, when an Ansible spec
 * is present, from its host upload and execute lists, galaxy specs, playbooks and their extra-vars
 * files. fetchAll reads fast sources inline and queues slow ones on a three-thread pool, while a
 * shared countdown decides when the logger gets its all-loaded event. Directory sources are only
 * recorded, and getDirBytes walks their content lazily, from the bundle or from a git clone cached
 * per source. Callers must run fetchAll, then waitUntilReady or isReady, before getBytes or
 * getDirBytes, which throw IllegalStateException until the pool has terminated.
 */
package be.zalbera.ilabt.jfed.espec.filefetcher;

import be.zalbera.ilabt.jfed.espec.bundle.BundleFetcher;
import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.GitFileSource;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeSpec;
import be.zalbera.ilabt.jfed.espec.model.UploadSpec;
import be.zalbera.ilabt.jfed.espec.util.ESpecLogger;
import be.zalbera.ilabt.jfed.git.GitAuthPreferences;
import be.zalbera.ilabt.jfed.git.GitFetcher;
import be.zalbera.ilabt.jfed.git.GitFetcherCommand;
import be.zalbera.ilabt.jfed.git.GitFetcherCommandBuilder;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGeneratorFactory;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.ThreadFactoryUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetch from bundle or URL, slow fetches on background threads
 *
 * Call waitUntilReady before using this class
 */
public class ExperimentSpecificationFileManager {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentSpecificationFileManager.class);

    @Nonnull
    private final ExperimentSpecification eSpec;
    @Nonnull
    private final ESpecBundle bundle;
    @Nonnull
    private final ESpecLogger eSpecLogger;
    @Nullable
    private final RSpecGeneratorFactory rSpecGeneratorFactory;
    @Nullable
    private final GitAuthPreferences gitAuthPreferences;

    /**
     * Content of each fetched non-directory source, keyed by the source. It is written both from
     * the thread running fetchAll and from pool threads, so it has to be a concurrent map.
     */
    private final Map<FileSource, byte[]> bytes = new ConcurrentHashMap<>(); // concurrent map
    /**
     * Sources found to be directories. They are never fetched into bytes; getDirBytes reads their
     * entries on demand.
     */
    private final Set<FileSource> dirs = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * The pool is shut down at the end of fetchAll, so it terminates once every queued slow fetch
     * has returned; isReady and waitUntilReady rely on that termination.
     */
    private final ExecutorService executorService;
    /**
     * Set by fetchAll and checked by isReady and waitUntilReady, which refuse to answer before a
     * fetch has started.
     */
    private boolean started;
    /**
     * Set by any failed fetch on any thread. It is volatile so pool threads and callers see it,
     * and it suppresses the success form of the all-loaded event.
     */
    private volatile boolean errorOccured;
    /**
     * Lets only the first failing slow fetch report the failure and stop the pool.
     */
    private final AtomicBoolean allLoadedFailureFired = new AtomicBoolean(false);
    /**
     * Starts at the number of slow sources, and each finished or skipped slow source takes one
     * off. For example, with three slow sources of which one is a directory: the skip takes it to
     * 2, and the two background fetches take it to 1 and then 0, which fires success. It is only
     * created when there are slow sources.
     */
    private AtomicInteger slowFetchCountdown;

    public ExperimentSpecificationFileManager(@Nonnull ExperimentSpecification eSpec,
                                              @Nonnull ESpecBundle bundle,
                                              @Nonnull ESpecLogger eSpecLogger,
                                              @Nullable RSpecGeneratorFactory rSpecGeneratorFactory,
                                              @Nullable GitAuthPreferences gitAuthPreferences) {
        this.eSpec = eSpec;
        this.bundle = bundle;
        this.eSpecLogger = eSpecLogger;
        this.rSpecGeneratorFactory = rSpecGeneratorFactory;
        this.gitAuthPreferences = gitAuthPreferences;
        this.executorService = Executors.newFixedThreadPool(3, ThreadFactoryUtil.getFactory("ESpecFileManager"));
        this.errorOccured = false;
    }

    /**
     * Must run once before any other use of the content. It fires the pre-load event, gathers the
     * sources, splits them with FileFetcher.isFast, and then handles them in two stages.
     */
    public void fetchAll() {
        eSpecLogger.firePreFileLoad();
        started = true;
        // A source referenced by several specs is added once per reference, so each reference gets
        // its own FileFetcher.
        List<FileSource> fileSources = new ArrayList<>();

        eSpec.getUploads().stream()
                .map(UploadSpec::getSource)
                .filter(Objects::nonNull)
                .forEach(fileSources::add);
        eSpec.getExecutes().stream()
                .map(UploadLikeSpec::getSource)
                .filter(Objects::nonNull)
                .forEach(fileSources::add);

        if (eSpec.getAnsible() != null) {
            eSpec.getAnsible().getAnsibleHostSpec().getUploadLists().stream()
                    .map(UploadSpec::getSource)
                    .filter(Objects::nonNull)
                    .forEach(fileSources::add);
            eSpec.getAnsible().getAnsibleHostSpec().getExecuteLists().stream()
                    .map(UploadLikeSpec::getSource)
                    .filter(Objects::nonNull)
                    .forEach(fileSources::add);
            eSpec.getAnsible().getAnsibleGalaxySpecs().stream()
                    .map(UploadLikeSpec::getSource)
                    .filter(Objects::nonNull)
                    .forEach(fileSources::add);
            eSpec.getAnsible().getAnsiblePlaybookSpecs().stream()
                    .map(UploadLikeSpec::getSource)
                    .filter(Objects::nonNull)
                    .forEach(fileSources::add);
            // Playbook specs are walked a second time for their optional extra-vars JSON file
            // spec; a null spec is filtered out before its source is taken.
            eSpec.getAnsible().getAnsiblePlaybookSpecs().stream()
                    .map(AnsiblePlaybookSpec::getExtraVarsJsonFileSpec)
                    .filter(Objects::nonNull)
                    .map(UploadLikeSpec::getSource)
                    .filter(Objects::nonNull)
                    .forEach(fileSources::add);
        }

        // partitioningBy always produces both the true and the false key, so the two lists below
        // are never null, only possibly empty.
        Map<Boolean, List<FileFetcher>> fileSourceListBySpeed = fileSources.stream()
                .map(fileSource -> new FileFetcher(fileSource, bundle, rSpecGeneratorFactory, gitAuthPreferences))
                .collect(Collectors.partitioningBy(FileFetcher::isFast));

        List<FileFetcher> fastFetchers = fileSourceListBySpeed.get(true);
        List<FileFetcher> slowFetchers = fileSourceListBySpeed.get(false);

        // do fast ones first, in same thread as it is fast anyway
        for (FileFetcher fff : fastFetchers) {
            // Generated key pairs and META sources are not fetched here, so getBytes will throw
            // for them.
            if (fff.getFileSource().isGeneratedKeyPair() || fff.getFileSource().getType() == FileSource.SourceType.META)
                continue;


            try {
                // Directories are only recorded; fetching their bytes would not give a single
                // file.
                if (fff.isDir())
                    dirs.add(fff.getFileSource());
                else {
                    byte[] b = fff.fetchBytes(); // fetching a fast file should be FAST (=from bundle)
                    // Only checked when assertions are enabled.
                    assert (b != null);
                    LOG.debug("ExperimentSpecificationFileManager fetched " + b.length + " bytes for " + fff.getFileSource().getBasename());
                    bytes.put(fff.getFileSource(), b);
                    eSpecLogger.firePostFileLoadSuccess(fff.getFileSource(), true, b.length);
                }
            } catch (IOException e) {
                // The first fast failure ends fetchAll. Nothing has been queued yet, so the
                // shutdown lets the pool terminate and isReady becomes true, with errorOccured set
                // and the all-loaded event fired as false.
                LOG.error("Failed to (fast) fetch file with source type " + fff.getFileSource().getType(), e);
                errorOccured = true;
                executorService.shutdown();
                eSpecLogger.firePostFileLoadFail(fff.getFileSource(), true, 0L, "Failed to (fast) fetch file with source type " + fff.getFileSource().getType(), e);
                eSpecLogger.firePostFileLoadAll(false);
                return;
            }

        }
        LOG.debug("ExperimentSpecificationFileManager fetched " + fastFetchers.size() + " fast files.");

        if (!slowFetchers.isEmpty()) {
            // The countdown is created before any task is queued, so a background fetch that
            // finishes early always finds it.
            this.slowFetchCountdown = new AtomicInteger(slowFetchers.size());
            for (FileFetcher sff : slowFetchers) {
                // Skipped slow sources must still count down, or the success event would never
                // fire.
                if (sff.getFileSource().isGeneratedKeyPair()) {
                    skipSlowFetch();
                    continue;
                }
                try {
                    if (sff.isDir()) {
                        dirs.add(sff.getFileSource());
                        skipSlowFetch();
                        continue;
                    }
                } catch (IOException e) {
                    // When the directory check fails, the source is queued as an ordinary file
                    // fetch.
                    LOG.error("Error checking if filefetch is a dir. Will ignore for now, and assume it is not.", e);
                }
                queueFileFetch(sff);
            }
            LOG.debug("ExperimentSpecificationFileManager queued " + slowFetchers.size() + " slow files for fetching.");
        } else {
            LOG.debug("ExperimentSpecificationFileManager has no slow files to fetch.");
            // With no slow sources, success fires right here and the countdown is never created.
            eSpecLogger.firePostFileLoadAll(true);
        }
        // shutdown lets queued tasks finish but accepts no new ones. If every slow source was
        // skipped, the pool has no tasks and terminates at once.
        executorService.shutdown(); // indicate that it is useless to submit new tasks.
        LOG.debug("dir file sources: " + dirs.stream().map(FileSource::toString).collect(Collectors.joining(",")));
    }


    /** A slow source that is not fetched still takes its count off slowFetchCountdown. */
    private void skipSlowFetch() {
        // The fetch that brings the count to zero fires success, unless a failure has already been
        // recorded.
        if (slowFetchCountdown.decrementAndGet() == 0 && !errorOccured)
            eSpecLogger.firePostFileLoadAll(true);
    }

    private void queueFileFetch(@Nonnull FileFetcher fileFetcher) {
        // Fetches one slow source on a pool thread, stores the bytes and takes the source off the
        // countdown.
        Runnable backGroundFetch = new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] b = fileFetcher.fetchBytes();
                    // Listeners are told of success before the bytes are stored. getBytes still
                    // cannot see the gap, because the pool only terminates after this task
                    // returns.
                    eSpecLogger.firePostFileLoadSuccess(fileFetcher.getFileSource(), false, b.length);
                    bytes.put(fileFetcher.getFileSource(), b);
                } catch (IOException e) {
                    LOG.error("Failed to (slow) fetch file with source type " + fileFetcher.getFileSource().getType(), e);
                    errorOccured = true;
                    // Only the first failure is reported: the fetches it interrupts fail too.
                    if (allLoadedFailureFired.compareAndSet(false, true)) {
                        eSpecLogger.firePostFileLoadFail(fileFetcher.getFileSource(), false, 0L, "Failed to (slow) fetch file with source type " + fileFetcher.getFileSource().getType(), e);
                        // shutdownNow interrupts running fetches and drops queued ones. Dropped
                        // fetches never count down, and errorOccured already blocks the success
                        // event.
                        executorService.shutdownNow();
                        eSpecLogger.firePostFileLoadAll(false);
                    }
                }
                // A failed fetch also counts down; the errorOccured check keeps a failure from
                // ending in a success event.
                if (slowFetchCountdown.decrementAndGet() == 0
                        && !errorOccured) {
                    eSpecLogger.firePostFileLoadAll(true);
                }
            }
        };
        try {
            executorService.execute(backGroundFetch);
        } catch (RejectedExecutionException e) {
            LOG.debug("ExperimentSpecificationFileManager did not queue " + fileFetcher.getFileSource().getBasename() + " because fetching was stopped");
        }
    }

    public boolean isReady() {
        if (!started)
            throw new IllegalStateException("Dangerous to call isReady before starting!");
        // True only after fetchAll has shut the pool down and every accepted task has ended, or
        // after a failure stopped it.
        return executorService.isTerminated();
    }

    /**
     * Did an error occur when fetching the files?
     *
     * @return true if an error occurred during fetching
     */
    public boolean getErrorOccured() {
        return this.errorOccured;
    }


    /**
     * Blocks for up to 30 minutes for the pool to terminate and throws IllegalStateException if it
     * has not. InterruptedException propagates to the caller.
     */
    public void waitUntilReady() throws InterruptedException {
        if (!started)
            throw new IllegalStateException("Dangerous to call waitUntilReady before starting!");

        if (isReady()) {
            LOG.debug("ExperimentSpecificationFileManager did not have to wait for all files to be ready");
            return;
        } else {
            LOG.debug("ExperimentSpecificationFileManager waits for all files to be ready");
        }
        boolean terminated = executorService.awaitTermination(30, TimeUnit.MINUTES);
        if (!terminated) {
            throw new IllegalStateException("Failed to wait until all files are ready");
        }
        LOG.debug("ExperimentSpecificationFileManager stopped waiting for files to be ready ready");
    }

    /**
     * Get the bytes for a FileSource
     *
     * @param fileSource the FileSource for which you want the bytes
     * @return the bytes
     */
    @Nonnull
    public byte[] getBytes(@Nonnull FileSource fileSource) {
        if (!isReady())
            throw new IllegalStateException("ExperimentSpecificationFileManager requires you to wait until all files are ready, before using them.");
        byte[] res = bytes.get(fileSource);
        // A missing entry means a directory, a skipped generated key pair or META source, or a
        // failed fetch. The message lists all known sources to help tell which.
        if (res == null)
            throw new IllegalStateException("Unexpectedly did not have content of " + fileSource.getBasename()
                    + " (debug details: search fileSource=" + fileSource + ". Known fileSources=" + bytes.keySet()+")");
        return res;
    }

    /**
     * Is the file source a directory?
     *
     * @param fileSource the FileSource that could be a dir
     * @return true if the file is a directory
     */
    public boolean isDir(@Nonnull FileSource fileSource) {
        // Does not wait for readiness, but the set is filled during fetchAll, so it only answers
        // correctly after fetchAll.
        boolean res = dirs.contains(fileSource);
        LOG.debug("isDir=" + res + " for " + fileSource + " with dirs=" + dirs.stream().map(FileSource::toString).collect(Collectors.joining(",")));
        return res;
    }

    /**
     * Single File bytes in a directory, preloaded
     */
    public static class DirFileBytes {
        @Nonnull
        private final String baseFilename;
        @Nonnull
        private final String fullRelativePath;
        private final boolean dir;
        @Nonnull
        private final byte[] content;

        private DirFileBytes(@Nonnull String baseFilename, @Nonnull String fullRelativePath, @Nonnull byte[] content) {
            this.baseFilename = baseFilename;
            this.fullRelativePath = fullRelativePath;
            this.content = content;
            this.dir = false;
        }
        private DirFileBytes(@Nonnull String baseFilename, @Nonnull String fullRelativePath) {
            this.baseFilename = baseFilename;
            this.fullRelativePath = fullRelativePath;
            this.dir = true;
            this.content = new byte[]{};
        }
        public DirFileBytes(@Nonnull byte[] content) { // single file
            this.baseFilename = "";
            this.fullRelativePath = "";
            this.content = content;
            this.dir = false;
        }

        @Nonnull
        public String getBaseFilename() {
            return baseFilename;
        }

        @Nonnull
        public String getFullRelativePath() {
            return fullRelativePath;
        }

        public boolean isDir() {
            return dir;
        }

        @Nonnull
        public byte[] getContent() {
            return content;
        }
    }

    /**
     * A path inside the walked bundle with its basename. An empty full path is rejected.
     */
    private static class DirFile {
        @Nonnull
        String fullname;
        @Nonnull
        String baseFilename;

        public DirFile(@Nonnull String fullname) {
            this(fullname, IOUtils.getUnixBasename(fullname));
        }

        public DirFile(@Nonnull String fullname, @Nonnull String baseFilename) {
            this.fullname = fullname;
            this.baseFilename = baseFilename;

            if (fullname.isEmpty())
                throw new IllegalArgumentException("fullname is empty for baseFilename="+baseFilename);
        }
    }

    /**
     * Get an iterator over the content of a directory
     * @param fileSource the directory
     * @return to iterator
     * @throws IOException if there is an error getting the file list
     */
    public Iterator<DirFileBytes> getDirBytes(@Nonnull FileSource fileSource) throws IOException {
        // Git sources are walked from the root "/" of a cloned bundle, and bundled sources from
        // their value with a trailing slash added. The start directory itself is returned first,
        // with an empty relative path. After that, entries come in the order they are discovered,
        // and each directory comes before its children. For example, with start "a/" listing "a/x"
        // and "a/sub", the walk gives "" (dir), then "x" (file), then "sub" (dir), then the
        // entries of "sub".
        if (!isReady())
            throw new IllegalStateException("ExperimentSpecificationFileManager requires you to wait until all files are ready, before using them.");
        if (!isDir(fileSource))
            throw new IllegalStateException("Provided fileSource is not a directory");

        ESpecBundle bundleWithDir;
        String startDirPath;
        if (fileSource.getType() == FileSource.SourceType.GITHUB || fileSource.getType() == FileSource.SourceType.GIT) {
            bundleWithDir = getCachedGitDir(fileSource);
            startDirPath = "/";
        } else {
            bundleWithDir = bundle;
            startDirPath = assureEndWithSlash(fileSource.getValue());
        }

        // Runs after the bundle has been chosen, so any source type other than bundled or git is
        // rejected here, before any listing.
        if (fileSource.getType() != FileSource.SourceType.BUNDLED
                && fileSource.getType() != FileSource.SourceType.GIT
                && fileSource.getType() != FileSource.SourceType.GITHUB
        ) {
            throw new UnsupportedOperationException("Fetching files in directory not supported for file source " + fileSource.getType());
        }
        DirFile dirItself = new DirFile(startDirPath, "");
        // The first-level listing is read eagerly, so its IOException reaches the caller directly;
        // later listings are read lazily inside the iterator.
        List<String> files = bundleWithDir.getDirFiles(startDirPath);
        LinkedList<DirFile> toCheck = files.stream()
                .map(DirFile::new)
                .collect(Collectors.toCollection(LinkedList::new));


        return new Iterator<DirFileBytes>() {
            LinkedList<DirFile> files = new LinkedList<>();
            LinkedList<DirFile> dirs = new LinkedList<>();
            {
                dirs.add(dirItself);
            }

            private void check() { // resolve dirs until we have files or have found out the directory has no files or subdirs
                // Each pass moves one entry into files or dirs, which ends the loop. A
                // subdirectory's children are appended to toCheck for later passes.
                while (files.isEmpty() && dirs.isEmpty() && !toCheck.isEmpty()) {
                    DirFile cur = toCheck.pop();
                    try {
                        if (bundleWithDir.isDir(cur.fullname)) {
                            toCheck.addAll(bundleWithDir.getDirFiles(cur.fullname).stream()
                                    .map(DirFile::new)
                                    .collect(Collectors.toList()));
                            dirs.add(cur);
                        } else {
                            files.add(cur);
                        }
                    } catch (IOException e) {
                        // Iterator methods cannot throw checked exceptions, so IOException is
                        // wrapped.
                        throw new RuntimeException("Error checking next dir file", e);
                    }
                    if (LOG.isDebugEnabled())
                        dump("check()");
                }
            }

            @Override
            public boolean hasNext() {
                if (LOG.isDebugEnabled())
                    dump("hasNext()");

                if (files.isEmpty() && dirs.isEmpty() && !toCheck.isEmpty())
                    check();
                // After check, any pending entry has been resolved into files or dirs, so true
                // means next has something to return.
                return !toCheck.isEmpty() || !files.isEmpty() || !dirs.isEmpty();
            }

            @Override
            public DirFileBytes next() {
                if (LOG.isDebugEnabled())
                    dump("next()");
                // next does not call check, so it relies on hasNext having resolved an entry.
                // Without that, pop throws NoSuchElementException. Directories are returned before
                // files.
                if (!dirs.isEmpty()) {
                    DirFile n = dirs.pop();
                    return new DirFileBytes(n.baseFilename, removeParentDir(startDirPath, n.fullname));
                } else {
                    DirFile n = files.pop();
                    try {
                        // File content is read only when the entry is returned, not during the
                        // walk.
                        return new DirFileBytes(n.baseFilename, removeParentDir(startDirPath, n.fullname), bundleWithDir.getFileContent(n.fullname));
                    } catch (IOException e) {
                        throw new RuntimeException("Error reading next dir file", e);
                    }
                }
            }

            private void dump(String prefix) {
                LOG.debug(" dirIt DUMP " + prefix + " files=" + files.stream().map(d -> d.fullname).collect(Collectors.toList())
                    + " toCheck=" + toCheck.stream().map(d -> d.fullname).collect(Collectors.toList()));
            }

        };

    }

    /**
     * One cloned bundle per git directory source for the lifetime of this manager, reused by later
     * getDirBytes calls.
     */
    private Map<FileSource, ESpecBundle> cachedGitDirBundles = new HashMap<>(); // cache

    private ESpecBundle getCachedGitDir(@Nonnull FileSource fileSource) {
        assert (fileSource.getType() == FileSource.SourceType.GITHUB || fileSource.getType() == FileSource.SourceType.GIT);
        GitFileSource gitFileSource = (GitFileSource) fileSource;
        assert (!gitFileSource.isFile()) : "Expected GitFileSource to not be a file but got: " + fileSource;
        assert (gitFileSource.isDir()) : "Expected GitFileSource to be a dir but got: " + fileSource;
        // Only the first request for a source clones the repository; later ones reuse the cached
        // bundle.
        return cachedGitDirBundles.computeIfAbsent(fileSource, this::fetchGitDir);
    }

    @Nonnull
    private ESpecBundle fetchGitDir(@Nonnull FileSource fileSource) {
        assert (fileSource.getType() == FileSource.SourceType.GITHUB || fileSource.getType() == FileSource.SourceType.GIT);
        GitFileSource gitFileSource = (GitFileSource) fileSource;
        assert (!gitFileSource.isFile());
        assert (gitFileSource.isDir());
        assert (gitFileSource.getFilename() == null);

        // Repeats the assertions as a real check, so it still holds when assertions are disabled.
        if (!gitFileSource.isFile() && gitFileSource.isDir() && gitFileSource.getFilename() == null) {
            GitFetcherCommandBuilder commandBuilder = new GitFetcherCommandBuilder()
                    .setGitUrl(gitFileSource.getGitUrl())
                    .setBranch(gitFileSource.getBranch())
                    .setRepoSubDir(gitFileSource.getRepoSubDir())
                    .setUsername(gitFileSource.getUsername())
                    .setPassword(gitFileSource.getPassword())
                    .setPrivateKeyPemFile(gitFileSource.getPrivateKeyPem());
            GitFetcherCommand command = commandBuilder.build();

            GitFetcher fetcher = new GitFetcher(gitAuthPreferences);
            // The directory returned by the fetcher is checked to exist and to be a directory
            // before it is wrapped as a bundle.
            File localDir = fetcher.fetch(command);

            if (!localDir.exists())
                throw new RuntimeException("Target dir (" + localDir.getPath() + ") does not exist in downloaded git repo");

            if (!localDir.isDirectory())
                throw new RuntimeException("Target dir (" + localDir.getPath() + ") is not a dir in downloaded git repo");


            try {
                return BundleFetcher.fetchDir(localDir, false);
            } catch (ESpecBundle.ESpecBundleInitException e) {
                throw new RuntimeException("Error passing cloned git repo to BundleFetcher.fetchFir", e);
            }
        } else {
            throw new IllegalArgumentException("Cannot fetch dir on a file");
        }

    }

    @Nonnull
    public ExperimentSpecification getExperimentSpecification() {
        return eSpec;
    }

    @Nonnull
    public ESpecBundle getBundle() {
        return bundle;
    }

    @Nonnull
    private static String removeParentDir(@Nonnull String parentPath, @Nonnull String path) {
        // An empty parent leaves the path unchanged; otherwise the prefix is cut off, for example
        // "a/" and "a/sub/x" give "sub/x".
        if (parentPath.isEmpty())
            return path;
        assert(path.startsWith(parentPath)) : "\"" + path + "\" does not start with \"" + parentPath+"\"";
        return path.substring(parentPath.length());
    }

    @Nonnull
    private static String assureEndWithSlash(@Nonnull String p) {
        // "a" becomes "a/", while "a/" is returned unchanged.
        if (p.endsWith("/"))
            return p;
        return p + "/";
    }

    @Nonnull
    private static String assureStartWithSlash(@Nonnull String p) {
        // "etc" becomes "/etc", while "/etc" is returned unchanged.
        if (p.startsWith("/"))
            return p;
        return "/" + p;
    }
}
