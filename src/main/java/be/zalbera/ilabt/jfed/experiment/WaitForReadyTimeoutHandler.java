package be.zalbera.ilabt.jfed.experiment;

/**
 * Decides what happens with an experiment whose resources did not become ready within the experiment's maximum
 * wait ({@link ExperimentState#TIMEOUT_WAITING}): it sets the experiment's next state.
 */
public interface WaitForReadyTimeoutHandler {
    void onWaitForReadyTimeout(Experiment experiment);
}
