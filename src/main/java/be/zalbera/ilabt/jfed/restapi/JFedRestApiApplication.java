/*
 * Boots a Dropwizard web service. `initialize` registers the static website assets served from the
 * root, multipart form support and the database migration commands. `run` starts the JavaFX
 * toolkit and builds a Guice injector from a production or test module chosen by the config's test
 * flag. It then collects the custom log appender factories from the logging config and opens a
 * JDBI connection pool with on-demand DAOs. From these it builds the five Jersey resources,
 * registers them, and finally installs a CORS filter on every path. The chosen Guice module is
 * kept in a field so `getGuiceModule` can return that same instance after `run`.
 */
package be.zalbera.ilabt.jfed.restapi;

import be.zalbera.ilabt.jfed.restapi.dao.DebugDataDao;
import be.zalbera.ilabt.jfed.restapi.dao.ExperimentDao;
import be.zalbera.ilabt.jfed.restapi.dao.SpeaksForCredentialDao;
import be.zalbera.ilabt.jfed.restapi.debugdata.DebugDataManager;
import be.zalbera.ilabt.jfed.restapi.dropwizard.JFedRestApiDebugDataAppenderFactory;
import be.zalbera.ilabt.jfed.restapi.dropwizard.JFedRestApiSiftingAppenderFactory;
import be.zalbera.ilabt.jfed.restapi.jfedclient.JFedExperimenterApiFactory;
import be.zalbera.ilabt.jfed.restapi.resource.DebugDataResource;
import be.zalbera.ilabt.jfed.restapi.resource.ExperimentResource;
import be.zalbera.ilabt.jfed.restapi.resource.RootResource;
import be.zalbera.ilabt.jfed.restapi.resource.SpeakForCredentialParser;
import be.zalbera.ilabt.jfed.restapi.resource.SpeaksForCredentialResource;
import be.zalbera.ilabt.jfed.restapi.resource.UserResource;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import io.dropwizard.Application;
import io.dropwizard.assets.AssetsBundle;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.forms.MultiPartBundle;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.logging.AppenderFactory;
import io.dropwizard.logging.DefaultLoggingFactory;
import io.dropwizard.migrations.MigrationsBundle;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javafx.embed.swing.JFXPanel;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;

import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.skife.jdbi.v2.DBI;

/**
 * Dropwizard entry point; the type parameter ties it to JFedRestApiConfiguration, which Dropwizard
 * fills from the server's config yml before calling run.
 */
public class JFedRestApiApplication extends Application<JFedRestApiConfiguration> {

    /**
     * Set by initGuiceModule during run and null before that; getGuiceModule only guards this with
     * an assert, which is checked only when assertions are enabled.
     */
    private AbstractModule guiceModule;

    public static void main(String[] args) throws Exception {
        new JFedRestApiApplication().run(args);
    }

    @Override
    public String getName() {
        // Name Dropwizard reports for this application, for example in its command-line help.
        return "f-interop-bridge-webapi-service";
    }

    @Override
    public void initialize(Bootstrap<JFedRestApiConfiguration> bootstrap) {
        // Serves classpath resources under /website at the URL root, with index.html as the page
        // for directory requests.
        bootstrap.addBundle(new AssetsBundle("/website", "/", "index.html"));

        // Lets Jersey resources read multipart/form-data request bodies.
        bootstrap.addBundle(new MultiPartBundle());

        // Adds the database migration commands; they read the same database section as the JDBI
        // pool built in run, and the changelog jfed-restapi-migrations.xml from the classpath.
        bootstrap.addBundle(new MigrationsBundle<JFedRestApiConfiguration>() {
            @Override
            public DataSourceFactory getDataSourceFactory(JFedRestApiConfiguration configuration) {
                return configuration.getDataSourceFactory();
            }

            @Override
            public String getMigrationsFileName() {
                return "jfed-restapi-migrations.xml";
            }
        });
    }

    /**
     * When the test flag is set, the test module is loaded by class name, so this class compiles
     * and runs without it on the classpath. It must extend AbstractModule and have a public
     * constructor taking (JFedRestApiConfiguration, Environment). Each reflective failure becomes
     * a RuntimeException with a hint, so startup stops. The result is also stored in guiceModule.
     */
    public AbstractModule initGuiceModule(JFedRestApiConfiguration configuration,
                                          Environment environment) {
        if (!configuration.isTest()) {
            guiceModule = new JFedRestApiModule(configuration, environment);
        } else {
            //when running tests, a module for test implementation is used
            try {
                // Throws ClassNotFoundException when the test classes are absent, for example in a
                // packaged server whose yml has test: true.
                Class jFedRestApiTestModuleClass = Class.forName("be.zalbera.ilabt.jfed.restapi.JFedRestApiTestModule");
                Constructor constructor = jFedRestApiTestModuleClass.getConstructor(JFedRestApiConfiguration.class, Environment.class);
                guiceModule = (AbstractModule) constructor.newInstance(configuration, environment);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Could not find JFedRestApiTestModule. Probable cause: " +
                        "Your config yml file has \"test: true\", but you are using it in a non-test context", e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Implementation bug: could not find correct constructor in JFedRestApiTestModule", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Implementation bug: problem invoking JFedRestApiTestModule", e);
            } catch (InstantiationException e) {
                throw new RuntimeException("Implementation bug: problem invoking JFedRestApiTestModule", e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Implementation bug: problem invoking JFedRestApiTestModule", e);
            } catch (ClassCastException e) {
                throw new RuntimeException("Implementation bug: problem casting JFedRestApiTestModule constructor", e);
            }
        }
        return guiceModule;
    }

    /**
     * Returns the module built by the last run, so it is only meaningful after run has been
     * called.
     */
    public AbstractModule getGuiceModule() {
        assert guiceModule != null;
        return guiceModule;
    }

    @Override
    public void run(JFedRestApiConfiguration configuration, Environment environment) {
        // creating a JFXPanel loads the JavaFX toolkit
        try {
            // The panel object is discarded at once; only the side effect of constructing it
            // matters, and a failure here aborts startup.
            final JFXPanel ignoredFxPanel = new JFXPanel();
        } catch (RuntimeException ex) {
            throw new RuntimeException("Could not successfully load JavaFX toolkit", ex);
        }

        // The injector only supplies SpeakForCredentialParser and JFedExperimenterApiFactory
        // below; the DAOs, managers and resources are constructed by hand.
        final Injector injector = Guice.createInjector(initGuiceModule(configuration, environment));

        // Sifting appender factories keyed by their MDC key, handed to ExperimentResource; if two
        // factories share a key, the later one in the appender list replaces the earlier.
        Map<String, JFedRestApiSiftingAppenderFactory> jFedRestApiAppenderFactoryByMDCKey = new HashMap<>();
        // Exactly one debug-data appender is needed; if several are configured, the last one in
        // the list is kept.
        JFedRestApiDebugDataAppenderFactory jFedRestApiDebugDataAppenderFactory = null;
        
        // The cast assumes the logging section uses Dropwizard's default logging factory; any
        // other factory type makes startup fail with a ClassCastException.
        final DefaultLoggingFactory loggingFactory = ((DefaultLoggingFactory) configuration.getLoggingFactory());
        // The two instanceof checks are independent rather than if/else, so a factory matching
        // both types is recorded in both places.
        for (AppenderFactory appenderFactory : loggingFactory.getAppenders()) {
            if (appenderFactory instanceof JFedRestApiSiftingAppenderFactory) {
                final JFedRestApiSiftingAppenderFactory jFedRestApiAppenderFactory = (JFedRestApiSiftingAppenderFactory) appenderFactory;
                jFedRestApiAppenderFactoryByMDCKey.put(jFedRestApiAppenderFactory.getMdcKey(), jFedRestApiAppenderFactory);
            }
            if (appenderFactory instanceof JFedRestApiDebugDataAppenderFactory) {
                jFedRestApiDebugDataAppenderFactory = (JFedRestApiDebugDataAppenderFactory) appenderFactory;
            }
        }
        if (jFedRestApiDebugDataAppenderFactory == null) throw new RuntimeException("Must configure appender " +
                "jFedRestApiDebugData in dropwizard server confg yml");

        //init jdbi
        final DBIFactory factory = new DBIFactory();
        // The "postgresql" argument names the pool for its health check and metrics; the driver
        // and URL come from the database section of the config.
        final DBI jdbi = factory.build(environment, configuration.getDataSourceFactory(), "postgresql");

        // Each on-demand DAO takes a handle for the duration of a call and releases it afterwards,
        // so one instance can be shared by several resources.
        ExperimentDao experimentDao = jdbi.onDemand(ExperimentDao.class);
        DebugDataDao debugDataDao = jdbi.onDemand(DebugDataDao.class);
        SpeaksForCredentialDao speaksForCredentialDao = jdbi.onDemand(SpeaksForCredentialDao.class);

        // The same manager goes to ExperimentResource and DebugDataResource, so both work with one
        // appender and one debug-data store.
        DebugDataManager debugDataManager = new DebugDataManager(jFedRestApiDebugDataAppenderFactory.getAppender(),
                debugDataDao);
        
        SpeakForCredentialParser speakForCredentialParser = injector.getInstance(SpeakForCredentialParser.class);

        JFedExperimenterApiFactory jFedExperimenterApiFactory = injector.getInstance(JFedExperimenterApiFactory.class);

        ExperimentResource mainResource = new ExperimentResource(
                configuration,
                experimentDao,
                speaksForCredentialDao,
                debugDataManager,
                jFedRestApiAppenderFactoryByMDCKey,
                speakForCredentialParser,
                jFedExperimenterApiFactory
        );
        
        DebugDataResource debugDataResource = new DebugDataResource(
                debugDataManager,
                debugDataDao,
                configuration
        );
        
        SpeaksForCredentialResource speaksForCredentialResource = new SpeaksForCredentialResource(
                configuration,
                speaksForCredentialDao
        );

        UserResource userResource = new UserResource(
                configuration,
                speaksForCredentialDao
        );

        RootResource rootResource = new RootResource(configuration);

        // Makes Jackson reject JSON request bodies that carry properties the target class does not
        // declare, instead of ignoring them.
        environment.getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        environment.jersey().register(mainResource);
        environment.jersey().register(debugDataResource);
        environment.jersey().register(speaksForCredentialResource);
        environment.jersey().register(userResource);
        environment.jersey().register(rootResource);

        // Enable CORS headers, allowing all origins
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        final FilterRegistration.Dynamic filter = environment.servlets().addFilter("CORSFilter", CrossOriginFilter.class);
        // Any browser origin may call the API; preflight requests pass only for the listed headers
        // and methods.
        filter.setInitParameter("allowedOrigins", "*");
        filter.setInitParameter("allowedHeaders", "X-Requested-With,Content-Type,Accept,Origin");
        filter.setInitParameter("allowedMethods", "OPTIONS,GET,HEAD,POST,PUT,DELETE");
        // Applies to every path and every dispatcher type; true places this mapping after any
        // filter mappings already declared.
        filter.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
    }

}
