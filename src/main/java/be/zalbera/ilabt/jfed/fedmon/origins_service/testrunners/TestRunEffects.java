/*
 * Collects everything a test run produces: a result being built, server glimpses, logs tied to
 * sub-result names, and callbacks to run later. The constructor seeds the result builder, and
 * runners then add logs and glimpses or change the builder directly. Other code later passes the
 * created Result or uploaded Log to the fire methods, which hand it to every registered callback.
 * All lists are copy-on-write, so one thread can add entries while another iterates without a
 * ConcurrentModificationException.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A TestRunEffects object is used to gather all the effects of a testrun.
 *  A testRunner can modify the resultBuilder and the list of serverGlimpses.
 */
public class TestRunEffects {
	/**
	 * Handed out by getResultBuilder, so runners edit this same builder instead of a copy.
	 */
	@Nonnull
	private final ResultBuilder resultBuilder;

	@Nonnull
	private final List<ServerGlimpseBuilder> serverGlimpses = new CopyOnWriteArrayList<>();
	@Nonnull
	private final List<Consumer<Result>> onResultIdKnownCallbacks = new CopyOnWriteArrayList<>();
	@Nonnull
	private final List<Consumer<Log>> onLogUploadedCallbacks = new CopyOnWriteArrayList<>();
	/**
	 * Holds pending entries from addLog (builder plus content, no created log) and already
	 * existing logs from addCreatedLog (created log set, no content or sub-result name).
	 */
	@Nonnull
	private final List<LogInfo> logs = new CopyOnWriteArrayList<>();

	/**
	 * Starts null and is changed only through setTaskId; it is not filled from the task id given
	 * to the constructor.
	 */
	@Nullable
	private Long taskId;

	public static class LogInfo {
		@Nonnull
		private final LogBuilder logBuilder;
		@Nullable
		private final List<String> subResultName;
		@Nullable
		private final String content;
		@Nullable
		private Log createdLog;

		public LogInfo(@Nonnull LogBuilder logBuilder, @Nonnull List<String> subResultName, @Nullable String content) {
			this.logBuilder = logBuilder;
			// Keeps the caller's list itself, so later changes to that list show through
			// getSubResultName.
			this.subResultName = subResultName;
			this.content = content;
		}
		public LogInfo(@Nonnull LogBuilder logBuilder, @Nonnull String subResultName, @Nullable String content) {
			this.logBuilder = logBuilder;
			// Wraps the single name in an immutable one-element list, so "ping" becomes ["ping"].
			this.subResultName = Collections.singletonList(subResultName);
			this.content = content;
		}
		/**
		 * For logs that already exist; subResultName and content stay null.
		 */
		public LogInfo(@Nonnull LogBuilder logBuilder){
			this.logBuilder = logBuilder;
			this.subResultName = null;
			this.content = null;
		}

		@Nonnull
		public LogBuilder getLogBuilder() {
			return logBuilder;
		}

		public String getName() {
			return logBuilder.getName();
		}

		@Nullable
		public List<String> getSubResultName() {
			return subResultName;
		}

		@Nullable
		public String getContent() {
			return content;
		}

		@Nullable
		public Log getCreatedLog() {
			return createdLog;
		}

		public void setCreatedLog(@Nullable Log createdLog) {
			this.createdLog = createdLog;
		}
	}

	public TestRunEffects(@Nonnull Task task, @Nonnull TestInstance testInstance, @Nullable Frequency testInstanceFrequency, @Nonnull TestDefinition testDefinition) {
		// The result starts with no id or expiry, the creation time set to now, an empty mutable
		// results map and the given test instance.
		resultBuilder = new ResultBuilder().setId(null)
				.setExpire(null)
				.setTask(task.getId(), null)
				.setCreated(new Timestamp(System.currentTimeMillis()))
				.setResults(new HashMap<>())
				.setTestInstance(testInstance);
	}

	public void addLog(
			@Nonnull final String subResultName,
			@Nonnull final String name,
			@Nonnull final String content,
			@Nonnull final Log.LogMediaType mediaType,
			@Nullable final Timestamp startTime) {
		final LogBuilder logBuilder = new LogBuilder();
		logBuilder.setName(name);
		logBuilder.setMediaType(mediaType);
		logBuilder.setStartTime(startTime);
		logBuilder.setLive(false); //a static log, not a live one

		logs.add(new LogInfo(logBuilder, subResultName, content));
	}
	/**
	 * Same as the other addLog, but takes a multi-part sub-result name as a list.
	 */
	public void addLog(
			@Nonnull final List<String> subResultName,
			@Nonnull final String name,
			@Nonnull final String content,
			@Nonnull final Log.LogMediaType mediaType,
			@Nullable final Timestamp startTime) {
		final LogBuilder logBuilder = new LogBuilder();
		logBuilder.setName(name);
		logBuilder.setMediaType(mediaType);
		logBuilder.setStartTime(startTime);
		logBuilder.setLive(false); //a static log, not a live one

		logs.add(new LogInfo(logBuilder, subResultName, content));
	}

	public void setPostUploadCallback(@Nonnull final Consumer<Log> callback) {
		onLogUploadedCallbacks.add(callback);
	}

	public void firePostLogUploadCallbacks(@Nonnull final Log createdLog) {
		// Callbacks run in registration order on the calling thread; an exception from one stops
		// the rest, and callbacks added while firing are not called this round.
		onLogUploadedCallbacks.stream().forEach(cb -> cb.accept(createdLog));
	}

	public void addCreatedLog(@Nonnull final Log createdLog) {
		// Rebuilds a builder from the log so getName and getLogBuilder also work for this entry.
		final LogBuilder logBuilder = new LogBuilder(createdLog);
		LogInfo logInfo = new LogInfo(logBuilder);
		logInfo.setCreatedLog(createdLog);
		logs.add(logInfo);
	}

	@Nonnull
	public List<ServerGlimpseBuilder> getServerGlimpses() {
		// Returns the live list, so changes by callers alter this object's state.
		return serverGlimpses;
	}

	public void addOnResultIdKnownCallback(@Nonnull final Consumer<Result> r){
		this.onResultIdKnownCallbacks.add(r);
	}

	public void fireOnResultIdKnownCallbacks(@Nonnull final Result result) {
		onResultIdKnownCallbacks.stream().forEach(cb -> cb.accept(result));
	}

	public void addServerGlimpse(@Nonnull ServerGlimpseBuilder serverGlimpse) {
		// These checks run only when assertions are enabled; otherwise a null glimpse or one
		// without a server id is stored.
		assert serverGlimpse != null;
		assert  serverGlimpse.getServerId() != null : "serverGlimpse has no serverId";
		serverGlimpses.add(serverGlimpse);
	}

	@Nonnull
	public ResultBuilder getResultBuilder() {
		return resultBuilder;
	}

	public void setLogs(@Nonnull List<LogInfo> logs) {
		// Clearing comes first, so passing the list returned by getLogs leaves it empty, and a
		// concurrent reader can briefly see no logs.
		this.logs.clear();
		this.logs.addAll(logs);
	}

	@Nonnull
	public List<LogInfo> getLogs() {
		assert logs != null;
		// Returns the live list, not a copy.
		return logs;
	}

	@Nullable
	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(@Nullable Long taskId) {
		this.taskId = taskId;
	}
}
