package be.zalbera.ilabt.jfed.experiment;

/** Told about changes of an {@link Experiment}. */
public interface ExperimentChangeListener {
    default void onExperimentStateChange(ExperimentState newState) {
    }

    default void onExperimentPartAdded(ExperimentPart experimentPart) {
    }
}
