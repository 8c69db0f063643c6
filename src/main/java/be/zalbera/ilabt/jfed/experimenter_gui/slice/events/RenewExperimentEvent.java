package be.zalbera.ilabt.jfed.experimenter_gui.slice.events;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;

import javafx.stage.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event carrying the experiment controller to renew (and the parent window).
 */
public class RenewExperimentEvent extends ExperimentControllerEvent {
	/**
	 * Adds no fields; the event type alone marks the request as a renewal.
	 */
	public RenewExperimentEvent(@Nullable final Window parentWindow, @Nonnull ExperimentController experimentController) {
		super(parentWindow, experimentController);
	}
}
