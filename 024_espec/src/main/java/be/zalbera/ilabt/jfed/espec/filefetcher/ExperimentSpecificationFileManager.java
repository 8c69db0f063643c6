/*
 * Collects every file source referenced by an experiment specification, loads their contents once,
 * and serves them afterwards by source, including recursive walks of directory sources. fetchAll
 * must run first: it reads fast sources on the calling thread, hands slow fetches and directory
 * scans to a three-thread pool, then shuts the pool down so that the pool's termination marks the
 * end of loading. Progress and outcome are reported through ESpecLogger events, and the final
 * all-loaded event carries success or failure. Callers then use isReady or waitUntilReady before
 * getBytes. getDirBytes walks bundled or git-cloned directories, cloning each git source at most
 * once through a cache.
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

public class ExperimentSpecificationFileManager {
    private final static Logger LOG = LoggerFactory.getLogger(ExperimentSpecificationFileManager.class);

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
     * Fetched contents keyed by source; a concurrent map because both the calling thread and pool
     * threads write it. Entries exist only for non-directory sources whose fetch succeeded.
     */
    private final Map<FileSource, byte[]> bytes = new ConcurrentHashMap<>();
    /**
     * Sources found to be directories. It is filled only during fetchAll and consulted by isDir
     * and getDirBytes.
     */
    private final Set<FileSource> dirs = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * The pool's termination is the readiness signal: isReady reports isTerminated, which only
     * becomes true after fetchAll has called shutdown and every queued task has ended.
     */
    private final ExecutorService executorService;
    private boolean started;
    /**
     * Volatile so that a failure recorded on a pool thread is seen by the countdown checks in
     * other threads and by getErrorOccured.
     */
    private volatile boolean errorOccured;
    /**
     * Guards the failed all-loaded event, so that pool tasks failing at the same time fire it
     * once.
     */
    private final AtomicBoolean allLoadedFailureFired = new AtomicBoolean(false);
    /**
     * Number of slow sources not yet settled. It is created in fetchAll only when slow fetchers
     * exist, and reaching zero without an error fires the successful all-loaded event.
     */
    private AtomicInteger slowFetchCountdown;


    public ExperimentSpecificationFileManager(@Nonnull ExperimentSpecification eSpec,
                                              @Nonnull ESpecBundle bundle,
                                              @Nonnull ESpecLogger eSpecLogger,
                                              @Nullable RSpecGeneratorFactory rSpecGeneratorFactory,
                                              @Nullable GitAuthPreferences gitAuthPreferences
    ) {
        this.eSpec = eSpec;
        this.bundle = bundle;
        this.eSpecLogger = eSpecLogger;
        this.rSpecGeneratorFactory = rSpecGeneratorFactory;
        this.gitAuthPreferences = gitAuthPreferences;
        // Three threads, so at most three slow fetches or directory scans run at once; further
        // tasks wait in the pool.
        this.executorService = Executors.newFixedThreadPool(3, ThreadFactoryUtil.getFactory("ESpecFileManager"));
        this.errorOccured = false;
    }

    public void fetchAll() {
        eSpecLogger.firePreFileLoad();

        // From here on, isReady, waitUntilReady and getBytes no longer throw for the not-started
        // case.
        started = true;
        List<FileSource> fileSources = new ArrayList<>();

        // The list is not deduplicated, so a source referenced twice is fetched twice and its map
        // entry is simply overwritten.
        eSpec.getUploads().stream().map(UploadSpec::getSource).filter(Objects::nonNull).forEach(s -> fileSources.add(s));
        eSpec.getExecutes().stream().map(UploadLikeSpec::getSource).filter(Objects::nonNull).forEach(s -> fileSources.add(s));
        if (eSpec.getAnsible() != null) {
            // Ansible sources are only collected when the spec has an ansible part; a playbook's
            // extra-vars file contributes its own source when present.
            eSpec.getAnsible().getAnsibleHostSpec().getUploadLists().stream().map(UploadSpec::getSource).filter(Objects::nonNull).forEach(s -> fileSources.add(s));
            eSpec.getAnsible().getAnsibleHostSpec().getExecuteLists().stream().map(UploadLikeSpec::getSource).filter(Objects::nonNull).forEach(s -> fileSources.add(s));
            eSpec.getAnsible().getAnsibleGalaxySpecs().stream().map(UploadLikeSpec::getSource).filter(Objects::nonNull).forEach(s -> fileSources.add(s));
            eSpec.getAnsible().getAnsiblePlaybookSpecs().stream().map(UploadLikeSpec::getSource).filter(Objects::nonNull).forEach(s -> fileSources.add(s));
            eSpec.getAnsible().getAnsiblePlaybookSpecs().stream().map(AnsiblePlaybookSpec::getExtraVarsJsonFileSpec).filter(Objects::nonNull).map(UploadLikeSpec::getSource).filter(Objects::nonNull).forEach(s -> fileSources.add(s));
        }


        // Each source gets one FileFetcher. partitioningBy always yields both the true and false
        // keys, so the two lists below are never null, only possibly empty.
        Map<Boolean, List<FileFetcher>> fileSourceListBySpeed = fileSources.stream()
                .map((FileSource fileSource) -> new FileFetcher(fileSource, bundle, rSpecGeneratorFactory, gitAuthPreferences))
                .collect(Collectors.partitioningBy(FileFetcher::isFast));

        List<FileFetcher> fastFetchers = fileSourceListBySpeed.get(true);
        List<FileFetcher> slowFetchers = fileSourceListBySpeed.get(false);

        //do fast fetches in this (calling) thread
        for (FileFetcher fff : fastFetchers) {
            if (fff.getFileSource().isGeneratedKeyPair() || fff.getFileSource().getType() == FileSource.SourceType.META)
                continue; //generated key pair files and META sources are not fetched

            try {
                if (fff.isDir()) {
                    dirs.add(fff.getFileSource());
                    continue;
                }

                // fetchBytes is expected to return non-null; the assert only checks this when
                // assertions are enabled.
                byte[] b = fff.fetchBytes();
                assert b != null;

                LOG.debug("ExperimentSpecificationFileManager fetched " + b.length + " bytes for " + fff.getFileSource().getBasename());

                bytes.put(fff.getFileSource(), b);
                eSpecLogger.firePostFileLoadSuccess(fff.getFileSource(), true, b.length);

            } catch (IOException e) {
                // On the first fast failure, shutdown makes the pool refuse work so nothing slow
                // is queued, and the failure and failed all-loaded events fire before returning.
                // Bytes already stored stay in the map, and isReady becomes true because the pool
                // has no tasks.
                LOG.error("Failed to (fast) fetch file with source type " + fff.getFileSource().getType(), e);
                errorOccured = true;
                executorService.shutdown(); //make sure no slow fetching happens, because there is no point in waiting for result
                eSpecLogger.firePostFileLoadFail(fff.getFileSource(), true, 0, "Failed to (fast) fetch file with source type " + fff.getFileSource().getType(), e);
                eSpecLogger.firePostFileLoadAll(false);
                return;
            }
        }

        LOG.debug("ExperimentSpecificationFileManager fetched " + fastFetchers.size() + " fast files.");

        if (!slowFetchers.isEmpty()) {
            // The countdown starts at the number of slow fetchers, including those that end up
            // skipped. For example, with three slow sources where one is a generated key pair and
            // one is a directory, the count goes 3 to 2 to 1 here and reaches 0 only when the
            // single queued fetch finishes.
            slowFetchCountdown = new AtomicInteger(slowFetchers.size());

            for (FileFetcher sff : slowFetchers) {
                if (sff.getFileSource().isGeneratedKeyPair()) {
                    skipSlowFetch();
                    continue; //generated key pair files are not fetched
                }

                try {
                    if (sff.isDir()) {
                        dirs.add(sff.getFileSource());
                        skipSlowFetch();
                        continue;
                    }
                } catch (IOException e) {
                    // If the directory check itself fails, the source is treated as a plain file
                    // and queued for a byte fetch.
                    LOG.error("Error checking if filefetch is a dir. Will ignore for now, and assume it is not.", e);
                }

                // If a failed fetch has already shut the pool down, queueFileFetch only logs, and
                // the countdown is not decremented for this source.
                queueFileFetch(sff);
            }
            LOG.debug("ExperimentSpecificationFileManager queued " + slowFetchers.size() + " slow files for fetching.");
        } else {
            LOG.debug("ExperimentSpecificationFileManager has no slow files to fetch.");
            // Without slow fetchers, the successful all-loaded event fires here, before the
            // directory scans below are submitted.
            eSpecLogger.firePostFileLoadAll(true);
            //no more work to do (all done in this thread)
        }

        try {
        // Directory scans are submitted after the slow fetches. Each scan walks the whole tree
        // through getDirBytes, but it only counts entries and bytes and discards the content. For
        // git sources, the walk leaves the cloned bundle in cachedGitDirBundles for later
        // getDirBytes calls.
        for (FileSource dirSource : dirs) {
            executorService.submit(() -> {
                try {
                    Iterator<DirFileBytes> dirsFilesToFetch = getDirBytes(dirSource);

                    LOG.debug("ExperimentSpecificationFileManager is fetching dir "+dirSource.getBasename());

                    long totalDirFiles=0;
                    long totalByteCount = 0;

                    while (dirsFilesToFetch.hasNext()) {
                        DirFileBytes dirFileBytes = dirsFilesToFetch.next();
                        totalDirFiles++;
                        if (!dirFileBytes.isDir())
                            totalByteCount+=dirFileBytes.getContent().length;
                    }

                    LOG.debug("ExperimentSpecificationFileManager fetched dir "+dirSource.getBasename()+" with "+totalDirFiles+" files of total size "+totalByteCount);

                } catch (Throwable t) {
                    // A failing scan always fires its own failure event and stops running tasks
                    // with shutdownNow. It fires the failed all-loaded event only if no other task
                    // has already done so.
                    LOG.error("Unexpected failure when (slow) fetching dir with source type " + dirSource.getType(), t);
                    errorOccured = true;
                    eSpecLogger.firePostFileLoadFail(dirSource, true, 0, "Unexpected failure when (slow) fetching dir with source type " + dirSource.getType(), t);
                    executorService.shutdownNow();
                    if (allLoadedFailureFired.compareAndSet(false, true))
                        eSpecLogger.firePostFileLoadAll(false);
                }
            });
            LOG.debug("ExperimentSpecificationFileManager is fetching dir "+dirSource.getBasename()+" in the background");
        }
        } catch (RejectedExecutionException e) {
            // submit throws once a failure has shut the pool down, which ends the loop, and the
            // remaining directories are not scanned.
            LOG.debug("ExperimentSpecificationFileManager stopped queuing dirs because fetching was stopped");
        }



        // After this no task can be added. Queued tasks still run, and isReady turns true once
        // they have all finished.
        executorService.shutdown();

        LOG.debug("dir file sources: "+dirs.stream().map(FileSource::toString).collect(Collectors.joining(",")));

    }

    /** A slow source that is not fetched still takes its count off slowFetchCountdown. */
    private void skipSlowFetch() {
        // Reaching zero here means this skipped source was the last outstanding one. For example,
        // when every slow source is a key pair or a directory, the event fires from the calling
        // thread.
        if (slowFetchCountdown.decrementAndGet() == 0 && !errorOccured)
            eSpecLogger.firePostFileLoadAll(true);
    }

    /**
     * Wraps one slow fetch in a task. Each task decrements the countdown once when it completes
     * normally, whether the fetch succeeded or failed with an IOException.
     */
    private void queueFileFetch(@Nonnull final FileFetcher fileFetcher) {
        Runnable backGroundFetch = new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] b;
                    try {
                        b = fileFetcher.fetchBytes();
                        eSpecLogger.firePostFileLoadSuccess(fileFetcher.getFileSource(), false, b.length);
                        bytes.put(fileFetcher.getFileSource(), b);
                    } catch (IOException e) {
                        LOG.error("Failed to (slow) fetch file with source type " + fileFetcher.getFileSource().getType(), e);
                        errorOccured = true;
                        // Only the first failure is reported: the fetches it interrupts fail too.
                        if (allLoadedFailureFired.compareAndSet(false, true)) {
                            eSpecLogger.firePostFileLoadFail(fileFetcher.getFileSource(), false, 0, "Failed to (slow) fetch file with source type " + fileFetcher.getFileSource().getType(), e);
                            //make sure no other fetching happens, because there is no point in waiting for result
                            executorService.shutdownNow();
                            eSpecLogger.firePostFileLoadAll(false);
                        }
                    }

                    // After a failure the decrement still happens, but no success event follows
                    // because errorOccured is set. Example: with two slow fetches of which one
                    // fails, the count goes 2, 1, 0, and only the earlier failed event is fired.
                    if (slowFetchCountdown.decrementAndGet() == 0) {
                        //no more slow fetches
                        if (!errorOccured) {
                            eSpecLogger.firePostFileLoadAll(true);
                        }
                    }
                } catch (Throwable t) {
                    // Non-IO failures end up here, including unchecked exceptions thrown by the
                    // listener calls above. Unlike the IOException path, this failure event fires
                    // even when another task has already reported one.
                    LOG.error("Unexpected failure when (slow) fetching file with source type " + fileFetcher.getFileSource().getType(), t);
                    errorOccured = true;
                    eSpecLogger.firePostFileLoadFail(fileFetcher.getFileSource(), false, 0, "Unexpected failure when (slow) fetching file with source type " + fileFetcher.getFileSource().getType(), t);
                    //make sure no other fetching happens, because there is no point in waiting for result
                    executorService.shutdownNow();
                    if (allLoadedFailureFired.compareAndSet(false, true))
                        eSpecLogger.firePostFileLoadAll(false);
                }
            }
        };
        try {
            executorService.execute(backGroundFetch);
        } catch (RejectedExecutionException e) {
            LOG.debug("ExperimentSpecificationFileManager did not queue " + fileFetcher.getFileSource().getBasename() + " because fetching was stopped");
        }
    }

    /**
     * returns true if no more fetching will be started.
     * That means that, given that no error occured, all files are available and it is safe to call getBytes(...)
     */
    public boolean isReady() {
        if (!started)
            throw new IllegalStateException("Dangerous to call isReady before starting!");
        // True after shutdown once every task has ended, whether the fetches succeeded or not, so
        // callers must also check getErrorOccured.
        return executorService.isTerminated();
    }

    public boolean getErrorOccured() {
        // Set by any failed fast fetch, slow fetch or directory scan, and never reset.
        return errorOccured;
    }

    public void waitUntilReady() throws InterruptedException {
        if (!started)
            throw new IllegalStateException("Dangerous to call waitUntilReady before starting!");

        if (isReady()) {
            LOG.debug("ExperimentSpecificationFileManager did not have to wait for all files to be ready");
            return;
        }

        LOG.debug("ExperimentSpecificationFileManager waits for all files to be ready");

        // Blocks for at most thirty minutes. A timeout becomes an IllegalStateException instead of
        // a false result, and an interrupt propagates as InterruptedException.
        boolean terminated = executorService.awaitTermination(30, TimeUnit.MINUTES);
        if (!terminated)
            throw new IllegalStateException("Failed to wait until all files are ready");

        LOG.debug("ExperimentSpecificationFileManager stopped waiting for files to be ready ready");
    }

    @Nonnull
    public byte[] getBytes(@Nonnull FileSource fileSource) {
        // Also throws when fetchAll has not run, through the started check in isReady.
        if (!isReady())
            throw new IllegalStateException("ExperimentSpecificationFileManager requires you to wait until all files are ready, before using them.");

        byte[] res = bytes.get(fileSource);

        // Missing entries include directories, generated key pairs, META sources, sources never
        // fetched because loading stopped early, and sources whose fetch failed.
        if (res == null) {
            throw new IllegalStateException("Unexpectedly did not have content of " + fileSource.getBasename()
                    + " (debug details: search fileSource=" + fileSource + ". Known fileSources=" + bytes.keySet() + ")");
        }

        return res;
    }


    /**
     * Answers only from what fetchAll recorded, so before fetchAll, or for a source never
     * classified as a directory, it returns false.
     */
    public boolean isDir(@Nonnull FileSource fileSource) {
        //TODO: maybe should thrown an exception if isReady() is false?

        boolean res = dirs.contains(fileSource);

        return res;
    }

    /**
     * One entry produced by getDirBytes: either a directory with empty content or a file with its
     * bytes, both named relative to the walked start directory. getContent returns the stored
     * array itself.
     */
    public static class DirFileBytes {
        @Nonnull
        private final String baseFilename;

        /**
         * Relative path names like "a/b/c" are possible.
         */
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

        /**
         * Directory entry; content is an empty array so getContent never returns null.
         */
        private DirFileBytes(@Nonnull String baseFilename, @Nonnull String fullRelativePath) {
            this.baseFilename = baseFilename;
            this.fullRelativePath = fullRelativePath;
            this.dir = true;
            this.content = new byte[0];
        }

        /**
         * File content only, with empty names.
         */
        public DirFileBytes(@Nonnull byte[] content) {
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
     * Walk bookkeeping: fullname is the path as listed by the bundle and is used for lookups,
     * while baseFilename is the name shown in results.
     */
    private static class DirFile {
        @Nonnull String fullname;
        @Nonnull String baseFilename;

        public DirFile(@Nonnull String fullname) {
            // The one-argument form derives the base name with IOUtils.getUnixBasename.
            this(fullname, IOUtils.getUnixBasename(fullname));
        }

        public DirFile(@Nonnull String fullname, @Nonnull String baseFilename) {
            this.fullname = fullname;
            this.baseFilename = baseFilename;
            // The start directory is passed as "/" or as a slash-terminated path, so only an empty
            // name from a bundle listing can trigger this check.
            if (fullname.isEmpty())
                throw new IllegalArgumentException("fullname is empty for baseFilename="+baseFilename);
        }
    }

    /**
     * Fully recursive
     *
     * @param fileSource file source for a dir
     * @return iterator through all files in the dir
     */
    public Iterator<DirFileBytes> getDirBytes(@Nonnull FileSource fileSource) throws IOException {
        // Only sources that fetchAll recorded as directories are accepted, so this method is
        // useful only after fetchAll.
        if (!isDir(fileSource))
            throw new IllegalStateException("Provided fileSource is not a directory");

        ESpecBundle bundleWithDir;
        String startDirPath;

        // git sources are cloned locally and read as a bundle
        if (fileSource.getType() == FileSource.SourceType.GITHUB || fileSource.getType() == FileSource.SourceType.GIT) {
            // The first call for a git source clones it and blocks until done; later calls reuse
            // the cached bundle, whose paths start at the clone root "/".
            bundleWithDir = getCachedGitDir(fileSource);

            startDirPath = "/";

        } else {
            bundleWithDir = this.bundle;
            // Bundled paths are made slash-terminated, for example "scripts" becomes "scripts/",
            // so stripping that prefix from a listed "scripts/a.sh" leaves "a.sh" rather than
            // "/a.sh".
            startDirPath = assureEndWithSlash(fileSource.getValue());

        }

        // Only bundled and git directories can be walked; any other type fails here.
        if (fileSource.getType() != FileSource.SourceType.BUNDLED && fileSource.getType() != FileSource.SourceType.GIT && fileSource.getType() != FileSource.SourceType.GITHUB)
            throw new UnsupportedOperationException("Fetching files in directory not supported for file source " + fileSource.getType());

        DirFile dirItself = new DirFile(startDirPath, "");
        List<String> files = bundleWithDir.getDirFiles(startDirPath); //only the top level names are listed here; content is read one file at a time while iterating
        // toCheck is the queue of pending paths. A directory's children are appended at its end,
        // so the walk is breadth first.
        LinkedList<DirFile> toCheck =
                files.stream().map(DirFile::new).collect(Collectors.toCollection(LinkedList::new));

        // The iterator moves one pending path at a time into the files or dirs buffer and reads
        // file content only in next, so the whole tree is never held in memory at once. The first
        // entry returned is the start directory itself with relative path "", followed by, for
        // example, "a.sh" for "scripts/a.sh".
        return new Iterator<DirFileBytes>() {
            LinkedList<DirFile> files = new LinkedList<>(); //list of files that have already been checked, such that hasNext and next are instant
            LinkedList<DirFile> dirs = new LinkedList<>(); //list of directories that have already been checked, such that hasNext and next are instant

            {
                dirs.add(dirItself); //include dir itself for relative name calculation.
            }

            private void check() {
                // The loop stops as soon as either buffer holds an entry. Apart from the seeded
                // start directory, each buffer therefore holds at most one item, and entries come
                // out in the order they left toCheck.
                while (files.isEmpty() && dirs.isEmpty() && !toCheck.isEmpty()) { //if next is empty, check next pending to see if there is one we can find
                    DirFile cur = toCheck.pop();
                    // IOException is wrapped in the unchecked ESpecFileFetchException because
                    // Iterator methods cannot throw checked exceptions.
                    try {
                        if (bundleWithDir.isDir(cur.fullname)) {
                            toCheck.addAll(bundleWithDir.getDirFiles(cur.fullname).stream().map(DirFile::new).collect(Collectors.toList()));
                            dirs.add(cur); //do AFTER adding content of itself
                        } else {
                            //files are also added in the order they are encountered. Dirs are always returned first (deterministic sequence)
                            files.add(cur);
                        }
                    } catch (IOException e) {
                        //not possible because the bundle of file source is a local file
                        throw new ESpecFileFetchException("Error checking next dir file", e);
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
                    check(); //all gone, check for more if needed
                // After check, a non-empty toCheck implies a filled buffer, so a true result
                // always means next has an entry ready.
                return !toCheck.isEmpty() || !files.isEmpty() || !dirs.isEmpty();
            }

            @Override
            public DirFileBytes next() {
                if (LOG.isDebugEnabled())
                    dump("next()");
                // next does not call check itself. Callers must call hasNext first, otherwise an
                // empty files buffer makes pop throw NoSuchElementException.
                if (!dirs.isEmpty()) {
                    //there is a relative dir, return it as relative dir
                    DirFile n = dirs.pop();
                    // Directories are returned without content and named by their path relative to
                    // startDirPath.
                    return new DirFileBytes(n.baseFilename, removeParentDir(startDirPath, n.fullname));
                } else {
                    //it was a relative file
                    DirFile n = files.pop();
                    try {
                        // File content is read from the bundle only at this point, one file per
                        // call.
                        return new DirFileBytes(n.baseFilename,
                                removeParentDir(startDirPath, n.fullname),
                                bundleWithDir.getFileContent(n.fullname));
                    } catch (IOException e) {
                        //not possible because the bundle of file source is a local file
                        throw new ESpecFileFetchException("Error reading next dir file", e);
                    }
                }
            }

            private void dump(String prefix) {
                // The dump lists only the files buffer and the pending queue, not the dirs buffer.
                LOG.debug(" dirIt DUMP " + prefix + " files=" + files.stream().map(d -> d.fullname).collect(Collectors.toList())
                        + " toCheck=" + toCheck.stream().map(d -> d.fullname).collect(Collectors.toList())
                );
            }
        };
    }

    /**
     * Cloned git directories keyed by source, which relies on FileSource equality. computeIfAbsent
     * on a ConcurrentHashMap runs fetchGitDir at most once per key, while other callers for that
     * key wait.
     */
    private Map<FileSource, ESpecBundle> cachedGitDirBundles = new ConcurrentHashMap<>();

    private ESpecBundle getCachedGitDir(@Nonnull FileSource fileSource) {
        assert fileSource.getType() == FileSource.SourceType.GITHUB || fileSource.getType() == FileSource.SourceType.GIT;
        // The cast assumes GIT and GITHUB sources are GitFileSource instances; the asserts only
        // run when assertions are enabled.
        GitFileSource gitFileSource = (GitFileSource) fileSource;
        assert !gitFileSource.isFile() : "Expected GitFileSource to not be a file but got: " + fileSource;
        assert gitFileSource.isDir() : "Expected GitFileSource to be a dir but got: " + fileSource;

        return cachedGitDirBundles.computeIfAbsent(fileSource, this::fetchGitDir);
    }

    @Nonnull
    private ESpecBundle fetchGitDir(@Nonnull FileSource fileSource) {
        assert fileSource.getType() == FileSource.SourceType.GITHUB || fileSource.getType() == FileSource.SourceType.GIT;
        GitFileSource gitFileSource = (GitFileSource) fileSource;
        assert !gitFileSource.isFile();
        assert gitFileSource.isDir();
        assert gitFileSource.getFilename() == null;

        // Repeats the asserted conditions as a real check, so they are enforced even with
        // assertions disabled.
        if (gitFileSource.isFile() || !gitFileSource.isDir() || gitFileSource.getFilename() != null)
            throw new IllegalArgumentException("Cannot fetch dir on a file");

        // The clone is described by URL, branch, subdirectory within the repository and optional
        // credentials; gitAuthPreferences is passed to the fetcher separately.
        GitFetcherCommandBuilder commandBuilder = new GitFetcherCommandBuilder()
                .setGitUrl(gitFileSource.getGitUrl())
                .setBranch(gitFileSource.getBranch())
                .setRepoSubDir(gitFileSource.getRepoSubDir())
                .setUsername(gitFileSource.getUsername())
                .setPassword(gitFileSource.getPassword())
                .setPrivateKeyPemFile(gitFileSource.getPrivateKeyPem());

        GitFetcherCommand command = commandBuilder.build();
        GitFetcher fetcher = new GitFetcher(gitAuthPreferences);

        // fetch returns the local directory to read, which is then checked to exist and to be a
        // directory.
        File localDir = fetcher.fetch(command);

        if (!localDir.exists()) {
            //TODO: better exception
            throw new ESpecFileFetchException("Target dir (" + localDir.getPath() + ") does not exist in downloaded git repo");
        } else {
            if (!localDir.isDirectory()) {
                //TODO: better exception
                throw new ESpecFileFetchException("Target dir (" + localDir.getPath() + ") is not a dir in downloaded git repo");
            }
        }

        try {
            // The local directory is wrapped as a bundle, so getDirBytes reads it through the same
            // getDirFiles, isDir and getFileContent calls as bundled sources.
            return BundleFetcher.fetchDir(localDir, false);
        } catch (ESpecBundle.ESpecBundleInitException e) {
            //TODO: improve exception
            throw new ESpecFileFetchException("Error passing cloned git repo to BundleFetcher.fetchFir", e);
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
        // An empty parent leaves the path untouched.
        if (parentPath.isEmpty())
            return path;

        assert path.startsWith(parentPath) : "\"" + path + "\" does not start with \"" + parentPath + "\"";

        // Example: parent "scripts/" with path "scripts/lib/x.sh" gives "lib/x.sh", and parent "/"
        // with "/a.sh" gives "a.sh". The assert is the only check of the prefix.
        return path.substring(parentPath.length());
    }

    @Nonnull
    private static String assureEndWithSlash(@Nonnull String p) {
        // For example "scripts" becomes "scripts/", while "scripts/" is returned unchanged.
        if (p.endsWith("/")) {
            return p;
        } else {
            return p + "/";
        }
    }

    @Nonnull
    private static String assureStartWithSlash(@Nonnull String p) {
        // For example "lib" becomes "/lib", while "/lib" is returned unchanged.
        if (p.startsWith("/")) {
            return p;
        } else {
            return "/" + p;
        }
    }
}
