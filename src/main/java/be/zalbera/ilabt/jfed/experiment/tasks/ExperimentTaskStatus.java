package be.zalbera.ilabt.jfed.experiment.tasks;

/**
 * Outcome of an experiment task or job step, ordered from best to worst.
 */
public enum ExperimentTaskStatus {
    SUCCESS, WARNING, FAILED;

    public static ExperimentTaskStatus worstOf(ExperimentTaskStatus a, ExperimentTaskStatus b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        return a.ordinal() >= b.ordinal() ? a : b;
    }
}
