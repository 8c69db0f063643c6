/*
 * Uploads each finished test call to the web API on one background thread, which starts as soon as
 * the uploader is built. Callers add entries with addToQueue; the thread takes them from the head
 * of a thread-safe deque, first in first out. For each entry it creates the logs, then the result,
 * whose builder by then carries the logs' content URIs as sub-results. It then fires the result-id
 * callbacks, links each new log to the result and marks it complete, and finally upserts the
 * server glimpses. waitUntilFinished sets a volatile flag that lets the thread end once the queue
 * is empty. A failure is logged and skipped, never retried.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners.TestRunner.TestCallCreatedObjects;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class uploads results to the web API
 */
public class ResultUploader {

	private static final Logger LOG = LoggerFactory.getLogger(ResultUploader.class);

	private final FedmonWebApiClient fedmonWebApiClient;

	//LinkedBlockingDeque -- For when a Deque is required.
	private final BlockingDeque<TestCallCreatedObjects> sendQueue = new LinkedBlockingDeque<>();

	/**
	 * Volatile, so the uploader thread sees the write made by the thread that calls
	 * waitUntilFinished.
	 */
	private volatile Boolean stopping = false;

	private Thread resultUploaderThread;

	private final BasicOriginsService originsService;
	private final BasicOriginsServiceConfigIface config;

	/**
	 * The thread starts before the constructor returns. The web API client must therefore be set
	 * on the service by now; if it is null, run throws on the new thread and nothing is ever
	 * uploaded.
	 */
	public ResultUploader(BasicOriginsService originsService) {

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
	}

	/**
	 * Add a new result to the upload-queue
	 *
	 * @param r TestCallCreatedObjects that should be added to the queue to upload DB stuff
	 */
	public synchronized void addToQueue(TestCallCreatedObjects r) {
		// Assertions run only with -ea; without them, a null builder fails with a
		// NullPointerException in the debug line below.
		assert r.getResultBuilder() != null : "You should never add a TestCallCreatedObjects without a ResultBuilder";

		LOG.debug("addToQueue for ti " + r.getResultBuilder().getTestInstanceId());
		sendQueue.addLast(r);
	}

	/**
	 * action: wait until queue finished (and stop)
	 *
	 * @param timeOutMillis timeout in milliseconds
	 */
	public void waitUntilFinished(long timeOutMillis) {
		// After this, the loop keeps going only while the queue still holds entries.
		stopping = true;
		assert resultUploaderThread != null;
		try {
			// Waits at most timeOutMillis (0 waits with no limit), then sleeps another second
			// either way. If the timeout passes, it returns while the thread is still uploading,
			// and no error is reported.
			resultUploaderThread.join(timeOutMillis);
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LOG.error("Interrupted while waiting to join resultUploaderThread. Will stop waiting.", e);
		}
	}

	/**
	 * main method for run-thread of uploader
	 */
	public void run() {
		// This throws on the uploader thread, not in the constructor's caller.
		if (fedmonWebApiClient == null)
			throw new RuntimeException("implementation error: WebServiceAccess must be set first");

		//run until queue empty and stopping == true (then we are finished uploading)
		while (!stopping || sendQueue.size() > 0) {
			try {
				// The 100 ms poll limit bounds how long an idle thread takes to notice that
				// stopping has been set.
				TestCallCreatedObjects testCallCreatedObjects = sendQueue.pollFirst(100, TimeUnit.MILLISECONDS);
				if (testCallCreatedObjects != null) {
					LOG.debug("ResultUploader got result to post from queue");

					// we do not need the results of POSTs for the result-subresourcs and Serverglimpses. so they are not required here
					List<Log> createdLogs = tryPostLogsStep1(testCallCreatedObjects);

					Result createdResult = tryPostResult(testCallCreatedObjects.getResultBuilder());

					// If posting the result failed, the callbacks and log linking are skipped, but
					// the server glimpses below are still upserted.
					if (createdResult != null) {
						testCallCreatedObjects.fireOnResultIdKnownCallbacks(createdResult);

						// Links only the logs created in this pass; logs whose LogInfo already
						// held a created log are not in this list.
						tryPostLogsStep2(createdLogs, createdResult.getId());
					}

					for (ServerGlimpseBuilder serverGlimpseBuilder : testCallCreatedObjects.getServerGlimpses()) {
						assert serverGlimpseBuilder.getServerId() != null : "serverGlimpse has no serverId";

						// will do an upsert: so either add the ServerGlimpse to server, either reuse existing ServerGlimpse for that server and update time and status
						tryPostServerGlimpse(serverGlimpseBuilder);
					}
				}
			} catch (InterruptedException ex) {
				// An interrupt is only logged; the loop goes on and still drains the queue.
				LOG.info("ResultUploader InterruptedException", ex);
			}
		}
		LOG.debug("ResultUploader stopped.");
		assert stopping;
	}

	/**
	 * Post the result that is contained in resultBuilder
	 *
	 * @param resultBuilder ResultBuilder that will create a result to be posted to database
	 * @return created result
	 * @throws InterruptedException Exception
	 */
	private Result tryPostResult(ResultBuilder resultBuilder) throws InterruptedException {
		// Any Throwable from building or creating the result is caught and logged to both the
		// logger and stderr, so the caller gets null instead of an exception.
		Result createdResult = null;
		try {
			try {
				createdResult = fedmonWebApiClient.create(resultBuilder.create());
				LOG.debug("ResultUploader successfully posted result with ID " + createdResult.getId());
			} catch (Throwable e) {
				LOG.error("Something went wrong trying to upload result.", e);
				System.err.println("Something went wrong trying to upload result:");
				e.printStackTrace();
			}
		} catch (Throwable e) {
			LOG.error("Something went wrong trying to post Result.", e);
			System.err.println("Something went wrong trying to post Result:");
			e.printStackTrace();
		}
		return createdResult;
	}

	/**
	 * Returns only the logs that this call created and that passed the ID, URI and content-URI
	 * checks. A failure on one log is logged and the remaining logs are still processed.
	 */
	private List<Log> tryPostLogsStep1(TestCallCreatedObjects testCallCreatedObjects) throws InterruptedException {

		List<TestCallCreatedObjects.LogInfo> logInfos = testCallCreatedObjects.getLogs();
		ResultBuilder resultBuilder = testCallCreatedObjects.getResultBuilder();
		List<Log> createdLogs = new ArrayList<>();

		if (logInfos != null) {
			LOG.debug("ResultUploader tryPostLogsStep1 There are " + logInfos.size() + " logs");

			for (TestCallCreatedObjects.LogInfo logInfo : logInfos) {
				LOG.debug("  processing Log " + logInfo.getName());
				// A LogInfo that already has a created log is skipped, so the same log is never
				// created twice.
				if (logInfo.getCreatedLog() == null) {
					LOG.debug("  will create and upload log");
					try {
						LogBuilder logBuilder = logInfo.getLogBuilder();

						Log createdLog = fedmonWebApiClient.create(logBuilder.create());

						if (createdLog == null)
							throw new NullPointerException("Something went wrong trying to create log: got null from server");
						if (createdLog.getId() == null)
							throw new NullPointerException("Something went wrong trying to create log: got log without ID from server");
						if (createdLog.getUri() == null)
							throw new NullPointerException("Something went wrong trying to create log: got log without URI from server");
						if (createdLog.getContent() == null)
							throw new NullPointerException("Something went wrong trying to create log: got log without content URI from server");
						LOG.debug("     created log " + createdLog.getId());

						// Recorded before the sub-result and content steps, so even if those fail,
						// the log stays marked as created and is still returned for linking to the
						// result.
						logInfo.setCreatedLog(createdLog);

						createdLogs.add(createdLog);

						if (logInfo.getSubResultName() != null) {
							// The sub-result name list is passed as an array path, and the value
							// stored under it is the log's content URI in ASCII form.
							resultBuilder.setNestedSubResult(createdLog.getContent().toASCIIString(), logInfo.getSubResultName().toArray(new String[0]));
							LOG.debug("     added subresult " + logInfo.getSubResultName());
						}

						if (logInfo.getContent() != null) {
							fedmonWebApiClient.appendStringContent(createdLog, logInfo.getContent());
							LOG.debug("     uploaded content");

							try {
								// A callback failure is logged and ignored, so it does not count
								// as a failed upload for this log.
								testCallCreatedObjects.firePostLogUploadCallbacks(createdLog); //this is only called when there is content to upload.
							} catch (Exception e) {
								LOG.error("Something went wrong in post Log upload callback for Log \"" + logInfo.getName() + "\" with id " + createdLog.getId() + ". (will ignore)", e);
							}
						} else {
							LOG.debug("     no content to upload");
						}
					} catch (Throwable e) {
						LOG.error("Something went wrong trying to upload Log \"" + logInfo.getName() + "\".", e);
						System.err.println("Something went wrong trying to upload Log \"" + logInfo.getName() + "\".:");
						e.printStackTrace();
					}
				}
			}
		} else {
			LOG.debug("ResultUploader tryPostLogsStep1 logs = null");
		}
		return createdLogs;
	}

	/**
	 * For each log, sends an update built from a copy of the created log that sets the result ID
	 * and complete to true, after clearing live, the start and stop times, media type, name,
	 * content and size. Each log is updated on its own, so one failure does not stop the others.
	 */
	private void tryPostLogsStep2(List<Log> createdLogs, long resultId) throws InterruptedException {
		for (Log createdLog : createdLogs) {
			try {
				assert createdLog.getId() != null : "unexpected null ID in createdLog=" + createdLog;
				assert createdLog.getUri() != null : "unexpected null URI in createdLog=" + createdLog;
				assert createdLog.getContent() != null : "unexpected null content in createdLog=" + createdLog;

				if (createdLog == null)
					throw new NullPointerException("Something went wrong trying to set result in log: got null from server");
				if (createdLog.getId() == null)
					throw new NullPointerException("Something went wrong trying to set result in log: got log without ID from server");
				if (createdLog.getUri() == null)
					throw new NullPointerException("Something went wrong trying to set result in log: got log without URI from server");
				if (createdLog.getContent() == null)
					throw new NullPointerException("Something went wrong trying to set result in log: got log without content URI from server");

				LogBuilder updatedLog = new LogBuilder(createdLog);
				updatedLog.setLive(null);
				updatedLog.setStartTime(null);
				updatedLog.setStopTime(null);
				updatedLog.setMediaType((String) null);
				updatedLog.setName(null);
				updatedLog.setContent(null);
				updatedLog.setSize(null);
				updatedLog.setComplete(true);

				updatedLog.setResultId(resultId);

				fedmonWebApiClient.update(updatedLog.create());

			} catch (Throwable e) {
				LOG.error("Something went wrong trying to update Log \"" + createdLog.getName() + "\".", e);
				System.err.println("Something went wrong trying to update Log \"" + createdLog.getName() + "\":");
				e.printStackTrace();
			}
		}
	}

	/**
	 * An upsert either adds the glimpse or updates the existing one for the same server. A failure
	 * is logged to both the logger and stderr and is not rethrown.
	 */
	private void tryPostServerGlimpse(ServerGlimpseBuilder serverGlimpseBuilder) throws InterruptedException {
		try {
			assert serverGlimpseBuilder.getServerId() != null : "serverGlimpse has no serverId";

			fedmonWebApiClient.upsert(serverGlimpseBuilder.create());
			LOG.debug("ResultUploader successfully upserted ServerGlimpse");
		} catch (Throwable e) {
			LOG.error("Something went wrong trying to upsert ServerGlimpse.", e);
			System.err.println("Something went wrong trying to upsert ServerGlimpse:");
			e.printStackTrace();
		}
	}

	/**
	 * Counts only entries still waiting; an entry the thread has already polled and is uploading
	 * is not included.
	 */
	public int queueSize() {
		return sendQueue.size();
	}

}
