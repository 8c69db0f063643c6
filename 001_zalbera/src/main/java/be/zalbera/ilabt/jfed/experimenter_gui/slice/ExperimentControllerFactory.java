/*
 * Builds an ExperimentController for one Experiment and hands it the job factory, authority list,
 * core preferences and user provider that were injected once into this singleton. Callers supply
 * only the experiment, so every controller created here shares the same four collaborators.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.highlevel.jobs.JobFactory;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExperimentControllerFactory {
  private final JobFactory jobFactory;
  private final AuthorityList authorityList;
  private final JFedCorePreferences jFedPreferences;
  private final GeniUserProvider geniUserProvider;

  @Inject
  public ExperimentControllerFactory(final JobFactory jobFactory, AuthorityList authorityList, JFedCorePreferences jFedPreferences, GeniUserProvider geniUserProvider) {
    this.jobFactory = jobFactory;
    this.authorityList = authorityList;
    this.jFedPreferences = jFedPreferences;
    this.geniUserProvider = geniUserProvider;
  }

  /**
   * Each call returns a new controller, so two calls for the same experiment give two separate
   * controllers.
   */
  public ExperimentController createExperimentController(final Experiment experiment) {
    return new ExperimentController(experiment, jobFactory, authorityList, jFedPreferences, geniUserProvider);
  }
}
