/*
 * Guice module for tests that binds the given configuration and Dropwizard environment as fixed
 * instances and supplies test doubles for credential handling. Its factory ignores the speaks-for
 * credential and URN and returns a new MockJFedExperimenterApi on each call. Its parser ignores
 * both strings and returns a Mockito mock credential whose isSpeaksFor() is stubbed to true. Code
 * injected through this module therefore never parses or checks a real credential.
 */
package be.zalbera.ilabt.jfed.restapi;

import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.CredentialException;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUserWithSpeaksFor;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.restapi.jfedclient.JFedExperimenterApi;
import be.zalbera.ilabt.jfed.restapi.jfedclient.JFedExperimenterApiFactory;
import be.zalbera.ilabt.jfed.restapi.jfedclient.MockJFedExperimenterApi;
import be.zalbera.ilabt.jfed.restapi.resource.SpeakForCredentialParser;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import io.dropwizard.setup.Environment;

import java.io.IOException;

import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JFedRestApiTestModule extends AbstractModule {
    private static final Logger LOG = LoggerFactory.getLogger(JFedRestApiTestModule.class);

    private final JFedRestApiConfiguration conf;
    private final Environment environment;

    public JFedRestApiTestModule(JFedRestApiConfiguration conf, Environment environment) {
        this.conf = conf;
        this.environment = environment;
        LOG.info("Constructing JFedRestApiTestModule");
    }

    @Override
    protected void configure() {
        // This binding is what resolves the conf parameter of providesJFedExperimenterApiFactory
        // below.
        bind(JFedRestApiConfiguration.class).toInstance(conf);
        bind(Environment.class).toInstance(environment);
    }

    @Provides
    public JFedExperimenterApiFactory providesJFedExperimenterApiFactory(final JFedRestApiConfiguration conf) {
        return new JFedExperimenterApiFactory() {
            @Override
            public JFedExperimenterApi create(AnyCredential speaksForCredential, GeniUrn speakingFor) throws SimpleGeniUserWithSpeaksFor.InvalidSpeaksForException, InvalidLoginException, IOException {
                // Both arguments are ignored and each call builds a fresh mock, so callers never
                // share one API instance.
                try {
                    return new MockJFedExperimenterApi();
                } catch (Exception e) {
                    // Any failure in the constructor becomes unchecked, so the checked exceptions
                    // declared on create are never thrown from this body.
                    throw new RuntimeException("Error creating MockJFedExperimenterApi for test", e);
                }
            }
        };
    }

    @Provides
    public SpeakForCredentialParser providesSpeaksForCredentialParser() {
        return new SpeakForCredentialParser() {
            public AnyCredential parse(String comment, String speaksForCredentialString) throws CredentialException {
                // Unstubbed methods of this mock return Mockito defaults (null, false or 0), and a
                // new mock is made on every parse call.
                final AnyCredential mockAnyCredential = Mockito.mock(AnyCredential.class);
                // Callers that test isSpeaksFor() before using the credential will accept this
                // mock.
                Mockito.when(mockAnyCredential.isSpeaksFor()).thenReturn(true);
                return mockAnyCredential;
            }
        };
    }
}
