package be.zalbera.ilabt.jfed;

import com.google.inject.AbstractModule;

/**
 * The programs install this module next to {@link BasicTestbedInfoModule} to get the testbed directory from
 * the federation monitor web API. That fetch needs no bindings of its own: {@link BasicTestbedInfoModule}
 * reads the web API URL from the preference {@code webapi.url} (see
 * {@link be.zalbera.ilabt.jfed.lowlevel.authority.JFedTestbedInfoSource}).
 */
public class JFedWebApiClientModule extends AbstractModule {
    @Override
    protected void configure() {
    }
}
