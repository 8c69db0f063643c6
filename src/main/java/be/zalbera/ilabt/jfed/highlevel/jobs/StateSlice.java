/*
 * Base for one branch of a SlicedState. A subclass implements statefulRun as a series of
 * setAndRunState calls and returns the branch's outcome. The state currently running is exposed
 * through a read-only property that observers can watch.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

/**
 * One parallel branch of a {@link SlicedState} (e.g. the work at one authority). It runs its own sequence of
 * {@link State}s in {@link #statefulRun()}.
 */
public abstract class StateSlice {
    protected final Job<?> job;
    protected final Experiment experiment;
    private final ReadOnlyObjectWrapper<State> state = new ReadOnlyObjectWrapper<>();

    protected StateSlice(Job<?> job) {
        this.job = job;
        // The experiment is read from the job once, at construction.
        this.experiment = job.getExperiment();
    }

    public abstract String getName();

    public abstract ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException;

    protected void setAndRunState(State newState) throws JFedException, InterruptedException {
        // The property is set before the state runs, so observers see the running state as
        // current. It stays set after that state finishes.
        state.set(newState);
        newState.run(job);
    }

    public State getState() {
        return state.get();
    }

    public ReadOnlyObjectProperty<State> stateProperty() {
        return state.getReadOnlyProperty();
    }

    @Override
    public String toString() {
        return getName();
    }
}
