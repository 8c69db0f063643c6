/*
 * Base class for GTS tasks that turns a GtsException thrown by a subclass's doGtsTask into the
 * JFedException that Task declares, keeping the original as its cause.
 */
package be.zalbera.jfed.gts_highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.jfed.gts_highlevel.controller.GtsException;

public abstract class GtsTask extends Task {
	public GtsTask(String name) {
		super(name);
	}

	/**
	 * Final, so subclasses implement doGtsTask and cannot skip this exception translation.
	 */
	@Override
	protected final void doTask(TaskExecution taskExecution) throws JFedException, InterruptedException {
		try {
			doGtsTask(taskExecution);
		} catch (GtsException e) {
			throw new JFedException("Encountered error while performing GTS task: " + e.getLocalizedMessage(), e);
		}
	}

	protected abstract void doGtsTask(TaskExecution taskExecution) throws GtsException;
}
