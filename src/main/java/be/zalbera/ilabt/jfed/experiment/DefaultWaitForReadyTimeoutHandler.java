/*
 * Logs a warning naming the experiment and moves it to FAILING; it is one handler a controller can
 * hold through setWaitForReadyTimeoutHandler, and the state change is its only effect on the
 * experiment.
 */
package be.zalbera.ilabt.jfed.experiment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Treats a wait-for-ready timeout as a failure of the experiment. */
public class DefaultWaitForReadyTimeoutHandler implements WaitForReadyTimeoutHandler {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultWaitForReadyTimeoutHandler.class);

    @Override
    public void onWaitForReadyTimeout(Experiment experiment) {
        LOG.warn("Resources of experiment {} did not become ready in time", experiment.getName());
        experiment.setExperimentState(ExperimentState.FAILING);
    }
}
