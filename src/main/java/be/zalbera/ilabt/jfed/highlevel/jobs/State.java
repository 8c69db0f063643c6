package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One step of a {@link Job}. {@link #run(Job)} executes it once and records its outcome; listeners are told when
 * it has finished (also when it failed with an exception).
 */
public abstract class State {
    private final String name;
    private final ReadOnlyObjectWrapper<ExperimentTaskStatus> status = new ReadOnlyObjectWrapper<>(ExperimentTaskStatus.INACTIVE);
    private final ReadOnlyStringWrapper message = new ReadOnlyStringWrapper();
    private final List<StateFinishedListener> finishedListeners = new CopyOnWriteArrayList<>();

    protected State(@Nonnull String name) {
        this.name = name;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    protected abstract ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException;

    /** Runs the state; a null result counts as SUCCESS, an exception as FAILED (and is passed on). */
    @SuppressWarnings("unchecked")
    public final void run(Job<?> job) throws InterruptedException, JFedException {
        ExperimentTaskStatus result = ExperimentTaskStatus.FAILED;
        status.set(ExperimentTaskStatus.BUSY);
        try {
            ExperimentTaskStatus r = executeState(job);
            result = r == null ? ExperimentTaskStatus.SUCCESS : r;
        } finally {
            status.set(result);
            for (StateFinishedListener l : finishedListeners)
                l.onStateFinished(this);
        }
    }

    /** INACTIVE until the state runs, BUSY while it runs, then its outcome. */
    @Nonnull
    public ExperimentTaskStatus getStatus() {
        return status.get();
    }

    public ReadOnlyObjectProperty<ExperimentTaskStatus> statusProperty() {
        return status.getReadOnlyProperty();
    }

    public String getMessage() {
        return message.get();
    }

    public ReadOnlyStringProperty messageProperty() {
        return message.getReadOnlyProperty();
    }

    protected void updateMessage(String message) {
        this.message.set(message);
    }

    public <S extends State> void registerStateFinishedListener(StateFinishedListener<S> listener) {
        finishedListeners.add(listener);
    }

    @Override
    public String toString() {
        return name;
    }
}
