/*
 * Gathers every file source an experiment specification refers to and loads their bytes into a map
 * keyed by source. The sources come from uploads and executes and, when an Ansible section exists,
 * from its host uploads and executes, galaxy specs and playbook specs. Each source gets a
 * FileFetcher and is split by isFast: fast ones are fetched one by one on the thread calling
 * fetchAll, and slow ones run on a three-thread pool. A shared countdown and error flag decide
 * when the all-loaded success or failure event fires. fetchAll must run before isReady,
 * waitUntilReady or getBytes, which treat a terminated pool as "done".
 */
package be.zalbera.ilabt.jfed.espec.filefetcher;

import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeSpec;
import be.zalbera.ilabt.jfed.espec.model.UploadSpec;
import be.zalbera.ilabt.jfed.espec.util.ESpecLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads all files referenced in experiment specification.
 * Fast files are loaded instantly, slow files are loaded in background.
 */
public class ExperimentSpecificationFileManager {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentSpecificationFileManager.class);

    @Nonnull private final ExperimentSpecification eSpec;
    @Nonnull private final ESpecBundle bundle;
    @Nonnull private final ESpecLogger eSpecLogger;
    /**
     * Written by the caller thread for fast files and by pool threads for slow ones, hence the
     * concurrent map; a source listed twice is fetched twice and the later put wins.
     */
    private final Map<FileSource, byte[]> bytes = new ConcurrentHashMap<>();
    /**
     * Only slow fetches run here; fetchAll shuts the pool down once queueing is done, so its
     * termination means every queued fetch has finished.
     */
    private final ExecutorService executorService;

    /**
     * Set by fetchAll and checked by isReady and waitUntilReady, which throw IllegalStateException
     * while it is still false.
     */
    private boolean started;

    /**
     * Volatile because pool threads set it and other threads read it, both for the countdown
     * decision and for getErrorOccured.
     */
    private volatile boolean errorOccured;
    /**
     * Lets only one failing slow fetch fire the failure events and stop the pool, even when
     * several fail at once.
     */
    private final AtomicBoolean allLoadedFailureFired = new AtomicBoolean(false);
    /**
     * Created only when there are slow fetchers. Whichever decrement reaches zero fires the
     * all-loaded success event, unless an error was seen.
     */
    private AtomicInteger slowFetchCountdown;

    /**
     * The pool is created here but stays idle until fetchAll queues slow fetches.
     */
    public ExperimentSpecificationFileManager(@Nonnull ExperimentSpecification eSpec, @Nonnull ESpecBundle bundle, @Nonnull ESpecLogger eSpecLogger) {
        this.eSpec = eSpec;
        this.bundle = bundle;
        this.eSpecLogger = eSpecLogger;
        this.executorService = Executors.newFixedThreadPool(3);
        errorOccured = false;
    }

    public void fetchAll() {
        eSpecLogger.firePreFileLoad();

        started = true;

        /*

        Fast: bundled, direct, random, ...
        Slow: download, github, git, ...

         */

        List<FileSource> fileSources = new ArrayList<>();
        // Sources are collected in spec order, uploads before executes; a null Ansible section
        // adds nothing.
        eSpec.getUploads().stream().map(UploadSpec::getSource).forEach(s -> fileSources.add(s));
        eSpec.getExecutes().stream().map(ExecuteSpec::getSource).forEach(s -> fileSources.add(s));

        if(eSpec.getAnsible() != null) {
            eSpec.getAnsible().getAnsibleHostSpec().getUploadLists().stream().map(UploadSpec::getSource).forEach(s -> fileSources.add(s));
            eSpec.getAnsible().getAnsibleHostSpec().getExecuteLists().stream().map(ExecuteSpec::getSource).forEach(s -> fileSources.add(s));
            eSpec.getAnsible().getAnsibleGalaxySpecs().stream().map(UploadLikeSpec::getSource).forEach(s -> fileSources.add(s));
            eSpec.getAnsible().getAnsiblePlaybookSpecs().stream().map(UploadLikeSpec::getSource).forEach(s -> fileSources.add(s));
        }

        // partitioningBy always yields both the true and false keys, so the two get calls below
        // never return null; isFast throws for an unsupported source type, which aborts fetchAll
        // before anything is loaded.
        Map<Boolean, List<FileFetcher>> fileSourceListBySpeed = fileSources.stream()
                .map((FileSource fileSource)-> new FileFetcher(fileSource, bundle))
                .collect(Collectors.partitioningBy(FileFetcher::isFast)) ;

        //-- do fast loads first
        List<FileFetcher> fastFetchers = fileSourceListBySpeed.get(true);
        List<FileFetcher> slowFetchers = fileSourceListBySpeed.get(false);

        for (FileFetcher fff:fastFetchers) {
            // Skipped sources never reach the bytes map, so getBytes on a generated key pair
            // throws.
            if(fff.getFileSource().isGeneratedKeyPair()) {
                //-- generated key pairs are not fetched here
                continue;
            }

            try {
                byte[] b = fff.fetchBytes();
                // The assert only runs with assertions enabled; without them a null result would
                // fail on b.length.
                assert b != null;
                LOG.debug("ExperimentSpecificationFileManager fetched " + b.length + " bytes for " + fff.getFileSource().getBasename());

                bytes.put(fff.getFileSource(), b);

                eSpecLogger.firePostFileLoad(fff.getFileSource(), true, b.length, true);
            } catch (IOException e) {
                LOG.error("Failed to (fast) fetch file with source type " + fff.getFileSource().getType() + "", e);
                errorOccured = true;
                // No slow fetch has been queued yet, so this shutdown lets the pool terminate at
                // once and isReady reports true with getErrorOccured true.
                executorService.shutdown();

                eSpecLogger.firePostFileLoad(fff.getFileSource(), true, 0L, false);
                eSpecLogger.firePostFileLoadAll(false);

                // Returning here skips the remaining fast files and every slow file.
                return;
            }
        }
        LOG.debug("ExperimentSpecificationFileManager fetched " +fastFetchers.size() + " fast files.");

        //-- do slow loads in background

        if(!slowFetchers.isEmpty()) {
            // The countdown covers all slow fetchers, key pairs included: for 3 slow sources with
            // one key pair, the key pair takes it to 2 here and the two queued fetches take it to
            // 1 and then 0, firing success.
            slowFetchCountdown = new AtomicInteger(slowFetchers.size());
            for (FileFetcher sff : slowFetchers) {
                if(sff.getFileSource().isGeneratedKeyPair()) {
                    //-- generated key pairs are not fetched here
                    //   (their count is taken off slowFetchCountdown here)
                    if(slowFetchCountdown.decrementAndGet() == 0 && !errorOccured) {
                        // When every slow source is a key pair, the last decrement here fires
                        // success, since no background task will.
                        eSpecLogger.firePostFileLoadAll(true);
                    }
                    continue;
                }

                queueFileFetch(sff);
            }
            LOG.debug("ExperimentSpecificationFileManager queued " +slowFetchers.size() + " slow files for fetching.");
        } else {
            LOG.debug("ExperimentSpecificationFileManager has no slow files to fetch.");
            eSpecLogger.firePostFileLoadAll(true);
        }

        // shutdown refuses new tasks but lets queued ones finish, which is what isReady and
        // waitUntilReady wait on.
        executorService.shutdown();
    }

    /**
     * Wraps one slow fetch in a task that stores the bytes, fires its per-file event and takes its
     * share off the countdown.
     */
    private void queueFileFetch(@Nonnull FileFetcher fileFetcher) {
        Runnable backGroundFetch = new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] b = fileFetcher.fetchBytes();
                    eSpecLogger.firePostFileLoad(fileFetcher.getFileSource(), false, b.length, true);
                    bytes.put(fileFetcher.getFileSource(), b);
                } catch (IOException e) {
                    LOG.error("Failed to (slow) fetch file with source type " + fileFetcher.getFileSource().getType() + "", e);
                    // The flag is set before the countdown check below, so a failed fetch that
                    // happens to be last never fires success.
                    errorOccured = true;

                    // Only the first failure is reported: the fetches it interrupts fail too.
                    if(allLoadedFailureFired.compareAndSet(false, true)) {
                        eSpecLogger.firePostFileLoad(fileFetcher.getFileSource(), false, 0L, false);
                        // shutdownNow interrupts fetches already running and drops the ones not
                        // yet started.
                        executorService.shutdownNow();

                        eSpecLogger.firePostFileLoadAll(false);
                    }
                }
                // Every task that runs decrements, whether it succeeded or failed; only the one
                // reaching zero can fire the success event.
                if(slowFetchCountdown.decrementAndGet() == 0) {
                    if(!errorOccured) {
                        eSpecLogger.firePostFileLoadAll(true);
                    }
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
     * True once the pool has terminated, either after all slow fetches finished or after a failure
     * stopped it; check getErrorOccured to tell which.
     */
    public boolean isReady(){
        if(!started) {
            throw new IllegalStateException("Dangerous to call isReady before starting!");
        }

        return executorService.isTerminated();
    }

    public boolean getErrorOccured() {
        return errorOccured;
    }

    /**
     * Blocks for at most 30 minutes; a timeout throws IllegalStateException and an interrupt
     * propagates as InterruptedException.
     */
    public void waitUntilReady() throws InterruptedException {
        if(!started) {
            throw new IllegalStateException("Dangerous to call waitUntilReady before starting!");
        }

        if(isReady()){
            LOG.debug("ExperimentSpecificationFileManager did not have to wait for all files to be ready");
            return;
        }

        LOG.debug("ExperimentSpecificationFileManager waits for all files to be ready");
        boolean terminated = executorService.awaitTermination(30, TimeUnit.MINUTES);
        if(!terminated) {
            throw new IllegalStateException("Failed to wait until all files are ready");
        }
        LOG.debug("ExperimentSpecificationFileManager stopped waiting for files to be ready ready");
    }

    /**
     * Only valid once ready; throws for any source with no stored bytes, such as generated key
     * pairs or fetches that failed or never ran.
     */
    @Nonnull
    public byte[] getBytes(@Nonnull FileSource fileSource) {
        if(!isReady()) {
            throw new IllegalStateException("ExperimentSpecificationFileManager requires you to wait until all files are ready, before using them.");
        }

        byte[] res = bytes.get(fileSource);
        if(res == null){
            throw new IllegalStateException("Unexpectedly did not have content of " + fileSource.getBasename() + " (debug details: search " +
                    "fileSource=" + fileSource + ". Known fileSources=" + bytes.keySet() + ")");
        }

        return res;
    }

    @Nonnull
    public ExperimentSpecification getExperimentSpecification() {
        return eSpec;
    }

    @Nonnull
    public ESpecBundle getBundle() {
        return bundle;
    }

}
