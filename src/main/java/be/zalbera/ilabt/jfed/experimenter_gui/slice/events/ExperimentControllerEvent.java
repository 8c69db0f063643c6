/*
 * Base for events that carry an experiment controller and a window to act as parent for any
 * resulting dialog. The window may be null. Both values are final and set only in the constructor.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.events;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;

import javafx.stage.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class ExperimentControllerEvent {
	@Nullable
	private final Window parentWindow;
	@Nonnull
	private final ExperimentController experimentController;

	public ExperimentControllerEvent(@Nullable final Window parentWindow, @Nonnull ExperimentController experimentController) {
		this.parentWindow = parentWindow;
		this.experimentController = experimentController;
	}

	@Nonnull
	public ExperimentController getExperimentController() {
		return experimentController;
	}

	@Nullable
	public Window getParentWindow() {
		return parentWindow;
	}
}
