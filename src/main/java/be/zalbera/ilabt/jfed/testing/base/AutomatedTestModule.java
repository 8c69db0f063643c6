package be.zalbera.ilabt.jfed.testing.base;

import be.zalbera.ilabt.jfed.testing.shared.AutomatedTestExternalExecutableLocations;
import be.zalbera.ilabt.jfed.testing.shared.AutomatedTestExternalExecutableLocationsImpl;

import com.google.inject.AbstractModule;

/**
 * What running automated tests needs beside the core modules: the test factory and runner, and where the outside
 * programs tests start are found (on the PATH).
 */
public class AutomatedTestModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ApiTestFactory.class);
        bind(AutomatedTestRunner.class);
        bind(AutomatedTestExternalExecutableLocations.class).toInstance(new AutomatedTestExternalExecutableLocationsImpl(null));
    }
}
