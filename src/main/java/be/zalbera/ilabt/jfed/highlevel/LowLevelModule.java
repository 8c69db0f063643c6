package be.zalbera.ilabt.jfed.highlevel;

import be.zalbera.ilabt.jfed.BasicTestbedInfoModule;
import be.zalbera.ilabt.jfed.PostLoginCoreModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;

import com.google.inject.AbstractModule;

/**
 * All low-level bindings of the interactive programs: testbed directory and core modules. The user comes
 * from elsewhere (a GeniUserProvider bound by the program, after its login dialog).
 */
public class LowLevelModule extends AbstractModule {
    @Override
    protected void configure() {
        install(new BasicTestbedInfoModule());
        install(new PreLoginCoreModule());
        install(new PostLoginCoreModule());
    }
}
