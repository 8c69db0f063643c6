/*
 * Builds experiment controllers from four injected services: the constructor receives the job
 * factory, testbed info source, core preferences and user provider once, and every created
 * controller is handed those same instances. Marked as an injector singleton, so one factory
 * serves all experiments.
 */
package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.highlevel.jobs.JobFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Makes an {@link ExperimentControllerImpl} for each experiment, with the job factory of this injector. */
@Singleton
public class ExperimentControllerFactoryImpl implements ExperimentControllerFactory {
    private final JobFactory jobFactory;
    private final TestbedInfoSource testbedInfoSource;
    private final JFedCorePreferences jFedPreferences;
    private final GeniUserProvider geniUserProvider;

    @Inject
    public ExperimentControllerFactoryImpl(JobFactory jobFactory, TestbedInfoSource testbedInfoSource,
                                           JFedCorePreferences jFedPreferences, GeniUserProvider geniUserProvider) {
        this.jobFactory = jobFactory;
        this.testbedInfoSource = testbedInfoSource;
        this.jFedPreferences = jFedPreferences;
        this.geniUserProvider = geniUserProvider;
    }

    @Override
    public ExperimentController createExperimentController(Experiment experiment) {
        // Keeps no reference to what it makes: each call returns a new controller, even for an
        // experiment that already has one.
        return new ExperimentControllerImpl(experiment, jobFactory, testbedInfoSource, jFedPreferences, geniUserProvider);
    }
}
