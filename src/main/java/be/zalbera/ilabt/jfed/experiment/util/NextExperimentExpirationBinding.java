package be.zalbera.ilabt.jfed.experiment.util;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;

/**
 * A {@link javafx.beans.binding.Binding} that wraps an {@link NextExperimentExpiration}.
 */
public class NextExperimentExpirationBinding extends ObjectBinding<NextExperimentExpiration> {
	private final Experiment experiment;
	// strong reference kept here, the parts list only holds it through a weak listener
	private final ListChangeListener<ExperimentPart> experimentPartsListChangeListener;

	public NextExperimentExpirationBinding(Experiment experiment) {
		this.experiment = experiment;

		experimentPartsListChangeListener = c -> {
			// Each next() moves to one change. A replace reports both added and removed parts, so
			// both lists are handled on every step.
			while (c.next()) { // call next once to start
				c.getAddedSubList().forEach(part -> bind(part.expirationTimeProperty()));
				c.getRemoved().forEach(part -> unbind(part.expirationTimeProperty()));
			}
			// Invalidation is posted to the JavaFX application thread, so listeners of this
			// binding are notified there rather than inside the list-change callback.
			Platform.runLater(()-> invalidate());
		};

		// Existing parts are bound before the listener is attached, so each part present now is
		// bound exactly once.
		for (ExperimentPart part : experiment.getParts())
			bind(part.expirationTimeProperty());
		experiment.getParts().addListener(new WeakListChangeListener<>(experimentPartsListChangeListener));

		// execute now for when immediately have slice, or on not null for when slice gets asynchronously set
		new ExecuteOnNotNull<Slice>(experiment.sliceProperty()) {
			@Override
			public void run() {
				assert experiment.getSlice()!=null;
				// Binding the slice's expiration date means a change to it also recomputes the
				// next expiration.
				NextExperimentExpirationBinding.this.bind(experiment.getSlice().expirationDateProperty());
				Platform.runLater(() -> NextExperimentExpirationBinding.this.invalidate());
			}
		};
	}

	@Override
	protected NextExperimentExpiration computeValue() {
		// Stays null until a slice is set. The slice binding made in the constructor then
		// invalidates this value.
		if (experiment.getSlice()==null)
			return null;
		return new NextExperimentExpiration(experiment);
	}
}
