/*
 * Production Guice bindings. The configuration and Dropwizard environment passed in are bound as
 * fixed instances. The provider methods have no scope annotation, so they create a new
 * JFedExperimenterApiFactoryImpl, fed the bound configuration, and a new
 * SpeakForCredentialParserImpl on each injection.
 */
package be.zalbera.ilabt.jfed.restapi;

import be.zalbera.ilabt.jfed.restapi.jfedclient.JFedExperimenterApiFactory;
import be.zalbera.ilabt.jfed.restapi.jfedclient.JFedExperimenterApiFactoryImpl;
import be.zalbera.ilabt.jfed.restapi.resource.SpeakForCredentialParser;
import be.zalbera.ilabt.jfed.restapi.resource.SpeakForCredentialParserImpl;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import io.dropwizard.setup.Environment;

public class JFedRestApiModule  extends AbstractModule {

    /**
     * Kept only so configure can bind them.
     */
    private final JFedRestApiConfiguration conf;
    private final Environment environment;
    
    public JFedRestApiModule(JFedRestApiConfiguration conf,
                             Environment environment) {
        this.conf = conf;
        this.environment = environment;
    }
    
    @Override
    protected void configure() {
        bind(JFedRestApiConfiguration.class).toInstance(conf);
        bind(Environment.class).toInstance(environment);
    }

    @Provides
    public JFedExperimenterApiFactory providesJFedExperimenterApiFactory(JFedRestApiConfiguration conf) {
        return new JFedExperimenterApiFactoryImpl(conf);
    }

    @Provides
    public SpeakForCredentialParser providesSpeaksForCredentialParser() {
        return new SpeakForCredentialParserImpl();
    }
}
