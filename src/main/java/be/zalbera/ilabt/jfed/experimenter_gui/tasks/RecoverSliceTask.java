package be.zalbera.ilabt.jfed.experimenter_gui.tasks;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.events.RecoverExperimentEvent;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;

import com.google.common.eventbus.EventBus;

import javafx.concurrent.Task;

import javax.annotation.Nullable;

/**
 * Turns an existing slice back into an experiment run in the GUI: makes the {@link Experiment} for the slice
 * (its state is then restored from the testbeds) and asks the main window to show it.
 */
public class RecoverSliceTask extends Task<Experiment> {
    @Nullable
    private final Slice slice;
    private final EventBus eventBus;

    RecoverSliceTask(@Nullable Slice slice, EventBus eventBus) {
        this.slice = slice;
        this.eventBus = eventBus;
        updateTitle(slice == null ? "Recover experiment" : "Recover experiment '" + slice.getName() + "'");
    }

    @Override
    protected Experiment call() throws Exception {
        if (slice == null)
            throw new IllegalStateException("The slice to recover is not known (it was not found at the slice authority)");
        updateProgress(-1, 1);
        updateMessage("Recovering experiment '" + slice.getName() + "'");
        return new Experiment(slice, null);
    }

    @Override
    protected void succeeded() {
        eventBus.post(new RecoverExperimentEvent(getValue()));
    }
}
