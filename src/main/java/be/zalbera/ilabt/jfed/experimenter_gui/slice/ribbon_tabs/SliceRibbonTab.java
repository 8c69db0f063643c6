/*
 * Base class for the slice ribbon tabs. It holds the experiment view controller that the tab acts
 * on and keeps the tab's style in step with that experiment's state. Setting the property moves a
 * weak invalidation listener from the previous experiment's state property to the new one. Both
 * that listener and the switch itself schedule updateTabStyle on the FX thread.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerTab;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonTab;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;

import javax.annotation.Nonnull;

public abstract class SliceRibbonTab extends RibbonTab {

	protected final ObjectProperty<ExperimentViewController> activeExperimentViewController = new SimpleObjectProperty<>();

	/**
	 * Held strongly here because the registered WeakInvalidationListener references it only
	 * weakly; without this field the listener could be garbage collected and style updates would
	 * stop.
	 */
	private final InvalidationListener sliceStateInvalidationListener;

	public SliceRibbonTab() {

		sliceStateInvalidationListener = (observable)-> {
			Platform.runLater(this::updateTabStyle);
		};

		WeakInvalidationListener weakSliceStateInvalidationListener = new WeakInvalidationListener(sliceStateInvalidationListener);

		// Setting null removes the listener but schedules no style update, so the last style stays
		// in place.
		activeExperimentViewControllerProperty().addListener((ChangeListener<ExperimentViewController>) (observable, oldValue, newValue) -> {
			if (oldValue != null) {
				//remove old listener
				oldValue.getExperiment().experimentStateProperty().removeListener(weakSliceStateInvalidationListener);
			}
			if (newValue != null) {
				Platform.runLater(this::updateTabStyle);

				//add new listener
				newValue.getExperiment().experimentStateProperty().addListener(weakSliceStateInvalidationListener);
			}
		});

	}

	public ExperimentViewController getActiveExperimentViewController() {
		return activeExperimentViewController.get();
	}

	public void setActiveExperimentViewController(ExperimentViewController activeExperimentViewController) {
		this.activeExperimentViewController.set(activeExperimentViewController);
	}

	public @Nonnull
	ObjectProperty<ExperimentViewController> activeExperimentViewControllerProperty() {
		return activeExperimentViewController;
	}

	/**
	 * Reads the controller again when it runs, so it styles the tab from the experiment that is
	 * current at that time.
	 */
	private void updateTabStyle() {
		ExperimentViewControllerTab.TabStyle.updateTabStyle(this,
				(activeExperimentViewController.get().getExperiment().getExperimentState()));
	}

}
