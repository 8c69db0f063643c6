/*
 * Asks the user-and-slice API which aggregates a slice has resources on and keeps the returned URN
 * list for callers to read after the task has run. The user credential task and the slice
 * credential task are declared as dependencies, so both run before doTask, which needs the slice's
 * credentials for its single call.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregatesForSliceTask extends Task {
	private static final Logger LOG = LoggerFactory.getLogger(AggregatesForSliceTask.class);

	private final @Nonnull Slice slice;
	private final UserAndSliceApiWrapper userAndSliceApiWrapper;
	private final JavaFXLogger logger;
	private final HighLevelTaskFactory highLevelTaskFactory;

	/**
	 * Null until doTask completes, so getAggregates returns null before a run or after the call
	 * has thrown.
	 */
	private List<GeniUrn> aggregates = null;

	public AggregatesForSliceTask(@Nonnull Slice slice, UserAndSliceApiWrapper userAndSliceApiWrapper, JavaFXLogger logger, HighLevelTaskFactory highLevelTaskFactory) {
		super("Resolve Slice");

		this.slice = slice;
		this.userAndSliceApiWrapper = userAndSliceApiWrapper;
		this.logger = logger;
		this.highLevelTaskFactory = highLevelTaskFactory;
	}

	@Override
	protected void doTask(@Nonnull TaskExecution taskExecution) throws JFedException, InterruptedException {
		// Passes slice.getCredentials(), which is why the slice credential task is one of the
		// dependencies.
		aggregates = userAndSliceApiWrapper.getAggregatesForSlice(JavaFXLogger.wrap(logger, taskExecution), slice.getCredentials(), slice.getUrn());
	}

	@Nonnull
	@Override
	public List<Task> initDependsOn() {
		List<Task> res = new ArrayList<>();
		res.add(highLevelTaskFactory.getUserCredential());
		res.add(highLevelTaskFactory.getSliceCredential(slice));
		return res;
	}

	public List<GeniUrn> getAggregates() {
		return aggregates;
	}

}
