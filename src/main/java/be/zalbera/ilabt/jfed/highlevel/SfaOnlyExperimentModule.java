package be.zalbera.ilabt.jfed.highlevel;

import be.zalbera.ilabt.jfed.experiment.ExperimentControllerFactory;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerFactoryImpl;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.sfa_parts.SfaExperimentPartController;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Guice module for running experiments whose parts are all SFA slivers (no GTS or other part kinds): the
 * experiment controller factory, and a part controller manager that knows only the SFA part controller.
 * Used next to {@link HighLevelModule} by the headless programs (REST API, cli, automated testers).
 */
public class SfaOnlyExperimentModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ExperimentControllerFactory.class).to(ExperimentControllerFactoryImpl.class);
    }

    @Provides
    @Singleton
    public ExperimentPartControllerManager getEpcManager(Provider<SfaExperimentPartController> sfaExperimentPartControllerProvider) {
        ExperimentPartControllerManager epcManager = new ExperimentPartControllerManager(true);
        epcManager.registerController(SfaExperimentPart.class, sfaExperimentPartControllerProvider.get());
        return epcManager;
    }
}
