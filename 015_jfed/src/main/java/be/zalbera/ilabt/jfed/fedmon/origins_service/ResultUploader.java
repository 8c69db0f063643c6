/*
 * Uploads monitoring results to the web API on one background thread and records them in RRD
 * databases. Producers call addResultToQueue, which appends to a blocking deque. The thread
 * started by the constructor takes results from the head one at a time. For each one it looks up
 * the test instance and definition, adds graph info from existing RRDs, posts the result, and then
 * inserts it into each enabled RRD. waitUntilFinished sets the shared stopping flag, after which
 * the loop drains what is left in the queue and ends.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.fedmon.rrd.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultUploader {
    private static final Logger LOG = LoggerFactory.getLogger(ResultUploader.class);

    private final FedmonWebApiClient fedmonWebApiClient;
    private BlockingDeque<Result> resultsToSend = new LinkedBlockingDeque<>();
    /**
     * Volatile so the upload thread sees the flag that waitUntilFinished sets from another thread.
     */
    private volatile Boolean stopping = false;
    private Thread resultUploaderThread;
    private RrdManager rrdManager;
    private final OriginsService originsService;
    private final OriginsServiceConfig config;

    /**
     * The upload thread starts before the RRD manager is built. If building it throws, rrdManager
     * stays null, and results are still uploaded but skip every RRD step.
     */
    public ResultUploader(OriginsService originsService) {
        this.originsService = originsService;
        this.fedmonWebApiClient = originsService.getFedmonWebApiClient();
        this.config = originsService.getConfig();

        resultUploaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ResultUploader.this.run();
            }
        });
        resultUploaderThread.start();

        try {
            rrdManager = new RrdManager(config.getRrdConfig());
        } catch (Throwable e) {
            LOG.error("Something went wrong trying to init RDD manager.", e);
            System.err.println("Something went wrong trying to init RDD manager:");
            e.printStackTrace();
            rrdManager = null;
        }
    }

    /**
     * Appends at the tail while run polls the head, so results are handled in the order they were
     * queued.
     */
    public synchronized void addResultToQueue(Result r) {
        LOG.debug("addResultToQueue for ti " + r.getTestInstanceId());
        resultsToSend.addLast(r);
    }

    /**
     * With a timeout of 0, join waits until the thread ends. Otherwise it returns after the
     * timeout even if results remain queued, and the extra one-second sleep follows in both cases.
     */
    public void waitUntilFinished(long timeOutMillis) {
        stopping = true;
        assert (resultUploaderThread != null);
        try {
            resultUploaderThread.join(timeOutMillis);
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LOG.error("Interrupted while waiting to join resultUploaderThread. (This is unexpected!)", e);
        }
    }

    /**
     * Body of the upload thread. It keeps looping until stopping is set and the queue is empty, so
     * results queued before the stop request are still sent.
     */
    public void run() {
        if (fedmonWebApiClient == null) {
            throw new RuntimeException("implementation error: WebServiceAccess must be set first");
        }

        while ( (! stopping) || (resultsToSend.size() > 0) ) {
            try {
                // The 100 ms poll timeout makes the loop re-check stopping at least that often
                // while the queue is empty.
                final Result r = resultsToSend.pollFirst(100, TimeUnit.MILLISECONDS);

                if (r != null) {
                    LOG.debug("ResultUploader got result to post from queue");
                    try {
                        // A missing test instance or definition throws here. The outer catch logs
                        // it, and that result is neither uploaded nor stored in any RRD.
                        final TestInstance testInstance = fedmonWebApiClient.getTestInstance(r.getTestInstanceId()).orElseGet(() -> {
                            throw new RuntimeException("TestInstance \"" + r.getTestInstanceId() + "\" not found, will ignore result.");
                        });
                        final TestDefinition testDefinition = fedmonWebApiClient.getTestDefinition(testInstance.getTestDefinitionName()).orElseGet(() -> {
                            throw new RuntimeException("TestDefinition \"" + testInstance.getTestDefinitionName() + "\" not found, will ignore result.");
                        });
                        try {
                            // Graph info comes only from RRDs that already exist and is added
                            // before the upload, so the posted result carries it. A failure here
                            // is logged and the upload still goes ahead.
                            if (rrdManager != null) {
                                long startTime = System.currentTimeMillis();
                                List<TestInstanceRrd> testInstanceRrds = rrdManager.get(testInstance, testDefinition, false);

                                for (TestInstanceRrd testInstanceRrd: testInstanceRrds) {
                                    if ((testInstanceRrd != null) && testInstanceRrd.isEnabled() && testInstanceRrd.exists()) {
                                        LOG.debug("Updating Result with RRD graph info");
                                        testInstanceRrd.addGraphsInfoToResult(r); //update before posting to webservice
                                        long stopTime = System.currentTimeMillis();
                                        LOG.debug("Updating Result with RRD graph info in " + (stopTime - startTime) + " ms");
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            LOG.error("Something went wrong trying to update Result with RRD graph info", e);
                            System.err.println("Something went wrong trying to update Result with RRD graph info");
                            e.printStackTrace();
                        }

                        try {
                            fedmonWebApiClient.addResult(r);
                            LOG.debug("ResultUploader successfully posted result");
                        } catch (Throwable e) {
                            // Note: even if this fails, the RRD update will still be done!
                            LOG.error("Something went wrong trying to upload result.", e);
                            System.err.println("Something went wrong trying to upload result:");
                            e.printStackTrace();
                        }

                        //add result to RRD DB
                        if (rrdManager != null) {
                            // A second lookup from the manager, this time creating any enabled RRD
                            // that does not yet exist before inserting the result. Errors here
                            // fall through to the outer catch.
                            long startTime = System.currentTimeMillis();
                            List<TestInstanceRrd> testInstanceRrds = rrdManager.get(testInstance, testDefinition, false);

                            for (TestInstanceRrd testInstanceRrd: testInstanceRrds) {
                                if ((testInstanceRrd != null) && testInstanceRrd.isEnabled()) {
                                    LOG.debug("Handling RRD");
                                    if (! testInstanceRrd.exists()) {
                                        testInstanceRrd.create();
                                    }
                                    testInstanceRrd.insert(r);
                                    long stopTime = System.currentTimeMillis();
                                    LOG.debug("Handled RRD in " + (stopTime - startTime) + " ms");
                                }
                            }
                        }
                    } catch (Throwable e) {
                        LOG.error("Something went wrong trying to update RDD.", e);
                        System.err.println("Something went wrong trying to update RDD:");
                        e.printStackTrace();
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt during the poll is logged and the loop continues, so an interrupt
                // alone does not end the thread.
                LOG.info("ResultUploader InterruptedException", ex);
            }
        }
        LOG.debug("ResultUploader stopped.");

        assert (stopping);
    }

    /**
     * A snapshot only; the upload thread drains the queue concurrently, so the size may change
     * right after.
     */
    public int queueSize() {
        return resultsToSend.size();
    }
}
