package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.experiment.ExperimentControllerFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.FunctionalityBlockingExperimentControllerFactory;
import be.zalbera.jfed.gts_highlevel.GtsModule;

import com.google.inject.AbstractModule;

/**
 * The services the experimenter GUI uses next to the core modules, installed by {@link ExperimenterModule}: the
 * API call log and federation monitor web API ({@link ExperimenterWebApiModule}), the GTS services and the
 * experiment controllers that honour the GUI config's disabled functions.
 */
public class ExperimenterServicesModule extends AbstractModule {
    @Override
    protected void configure() {
        install(new ExperimenterWebApiModule());
        install(new GtsModule());
        bind(ExperimentControllerFactory.class).to(FunctionalityBlockingExperimentControllerFactory.class);
    }
}
