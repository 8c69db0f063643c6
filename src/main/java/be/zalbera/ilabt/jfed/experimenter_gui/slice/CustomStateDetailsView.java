package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.highlevel.jobs.State;

/** A details view of its own for a progress item of a job state (instead of the task execution window). */
@FunctionalInterface
public interface CustomStateDetailsView<S extends State> {
    void showCustomDetailsView(S state);
}
