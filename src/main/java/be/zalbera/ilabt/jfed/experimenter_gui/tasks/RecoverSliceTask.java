package be.zalbera.ilabt.jfed.experimenter_gui.tasks;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.events.RecoverExperimentEvent;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.google.common.eventbus.EventBus;

import java.util.List;

import javafx.concurrent.Task;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns an existing slice back into an experiment run in the GUI: fetches the slice's manifests from the testbeds
 * (the experiment view draws its nodes and links from them when it is made), makes the {@link Experiment} for the
 * slice (its state is then restored from the testbeds) and asks the main window to show it.
 */
public class RecoverSliceTask extends Task<Experiment> {
    @Nullable
    private final Slice slice;
    private final EventBus eventBus;
    private final HighLevelTaskFactory hltf;

    RecoverSliceTask(@Nullable Slice slice, EventBus eventBus, HighLevelTaskFactory hltf) {
        this.slice = slice;
        this.eventBus = eventBus;
        this.hltf = hltf;
        updateTitle(slice == null ? "Recover experiment" : "Recover experiment '" + slice.getName() + "'");
    }

    @Override
    protected Experiment call() throws Exception {
        if (slice == null)
            throw new IllegalStateException("The slice to recover is not known (it was not found at the slice authority)");
        updateProgress(-1, 1);
        updateMessage("Recovering experiment '" + slice.getName() + "'");
        // the recovery cli2 runs: credential, the slice's aggregate managers (all when the slice authority does not
        // say), the manifest of each
        be.zalbera.ilabt.jfed.highlevel.tasks.RecoverSliceTask recovery = hltf.createRecoverSliceTask(slice.getUrn(),
                new be.zalbera.ilabt.jfed.highlevel.tasks.RecoverSliceTask.RecoverSliceTaskInteraction() {
                    @Nonnull
                    @Override
                    public List<Server> chooseAuthoritiesToSearch(@Nonnull GeniUrn sliceUrn, @Nonnull List<Server> candidates) {
                        return candidates;
                    }

                    @Override
                    public void onProgress(@Nonnull String message) {
                        updateMessage(message);
                    }
                });
        recovery.run();
        recovery.get();
        return recovery.getExperiment();
    }

    @Override
    protected void succeeded() {
        eventBus.post(new RecoverExperimentEvent(getValue()));
    }
}
