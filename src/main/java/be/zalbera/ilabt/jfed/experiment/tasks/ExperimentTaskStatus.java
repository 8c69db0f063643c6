package be.zalbera.ilabt.jfed.experiment.tasks;

/**
 * Status of an experiment task or job step: INACTIVE (not started) and BUSY (running) before it ends, then its
 * outcome, ordered from best to worst.
 */
public enum ExperimentTaskStatus {
    INACTIVE, BUSY, SUCCESS, WARNING, FAILED;

    public static ExperimentTaskStatus worstOf(ExperimentTaskStatus a, ExperimentTaskStatus b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        return a.ordinal() >= b.ordinal() ? a : b;
    }
}
