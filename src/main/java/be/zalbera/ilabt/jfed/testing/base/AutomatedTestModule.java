package be.zalbera.ilabt.jfed.testing.base;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.testing.shared.AutomatedTestExternalExecutableLocations;
import be.zalbera.ilabt.jfed.testing.shared.AutomatedTestExternalExecutableLocationsImpl;

import com.google.inject.AbstractModule;

/**
 * What running automated tests needs beside the core modules: the test factory and runner, where the outside
 * programs tests start are found (on the PATH), and the RSpec model factory tests build RSpecs with (the plain model:
 * tests parse RSpecs as {@link ModelRspecType#BASIC}).
 */
public class AutomatedTestModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ApiTestFactory.class);
        bind(AutomatedTestRunner.class);
        bind(RspecFactory.class).toInstance(RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.BASIC));
        bind(AutomatedTestExternalExecutableLocations.class).toInstance(new AutomatedTestExternalExecutableLocationsImpl(null));
    }
}
