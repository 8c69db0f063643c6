package be.zalbera.ilabt.jfed.experiment;

/** Makes the controller that runs an experiment. */
public interface ExperimentControllerFactory {
    ExperimentController createExperimentController(Experiment experiment);
}
