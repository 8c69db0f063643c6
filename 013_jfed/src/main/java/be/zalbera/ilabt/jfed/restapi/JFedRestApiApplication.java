/*
 * Boots a Dropwizard web service: initialize registers the static website and the database
 * migrations, and run wires up everything else once the YAML configuration has been parsed. In
 * run, the configured logging appenders are scanned for the debug-data appender factory, which is
 * required, and for any sifting appender factories, which are indexed by their MDC key. A
 * PostgreSQL-backed JDBI instance produces on-demand DAOs. These DAOs and the debug-data appender
 * feed a DebugDataManager and four Jersey resources. The shared JSON mapper is then made strict,
 * the resources are registered, and a CORS filter is installed on every path.
 */
package be.zalbera.ilabt.jfed.restapi;

import be.zalbera.ilabt.jfed.restapi.dao.DebugDataDao;
import be.zalbera.ilabt.jfed.restapi.dao.ExperimentDao;
import be.zalbera.ilabt.jfed.restapi.dao.SpeaksForCredentialDao;
import be.zalbera.ilabt.jfed.restapi.debugdata.DebugDataManager;
import be.zalbera.ilabt.jfed.restapi.dropwizard.JFedRestApiDebugDataAppenderFactory;
import be.zalbera.ilabt.jfed.restapi.dropwizard.JFedRestApiSiftingAppenderFactory;
import be.zalbera.ilabt.jfed.restapi.resource.DebugDataResource;
import be.zalbera.ilabt.jfed.restapi.resource.ExperimentResource;
import be.zalbera.ilabt.jfed.restapi.resource.SpeaksForCredentialResource;
import be.zalbera.ilabt.jfed.restapi.resource.UserResource;

import com.fasterxml.jackson.databind.DeserializationFeature;

import io.dropwizard.Application;
import io.dropwizard.assets.AssetsBundle;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.logging.AppenderFactory;
import io.dropwizard.logging.DefaultLoggingFactory;
import io.dropwizard.migrations.MigrationsBundle;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javafx.embed.swing.JFXPanel;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;

import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.skife.jdbi.v2.DBI;

public class JFedRestApiApplication extends Application<JFedRestApiConfiguration> {
    public static void main(String[] args) throws Exception {
        new JFedRestApiApplication().run(args);
    }

    @Override
    public String getName() {
        return "f-interop-bridge-webapi-service";
    }

    @Override
    public void initialize(final Bootstrap<JFedRestApiConfiguration> bootstrap) {
        // serve the website on the root path
        bootstrap.addBundle(new AssetsBundle("/website", "/", "index.html"));

        // load any database Migrations
        bootstrap.addBundle(new MigrationsBundle<JFedRestApiConfiguration>() {
            // The migrations bundle adds Dropwizard's db command group. It reads the same database
            // section that run later uses for the DAOs, so migrations and queries target the same
            // database.
            @Override
            public DataSourceFactory getDataSourceFactory(JFedRestApiConfiguration configuration) {
                return configuration.getDataSourceFactory();
            }
        });
    }

    @Override
    public void run(JFedRestApiConfiguration configuration, Environment environment) {
        try {
            // Creating a JFXPanel starts the JavaFX toolkit as a side effect. Doing it first means
            // a missing toolkit aborts startup, with a clearer message, before any database or
            // HTTP setup happens.
            new JFXPanel(); // initializes JavaFX environment
        } catch (RuntimeException ex) {
            throw new RuntimeException("Could not successfully load JavaFX toolkit", ex);
        }

        // lookup the JFedRestApiSiftingAppenderFactory, if any
        final Map<String, JFedRestApiSiftingAppenderFactory> jFedRestApiAppenderFactoryByMDCKey = new HashMap<>();
        // Holds the last matching factory found in the appender list. If none is configured it
        // stays null, and startup is aborted just below.
        JFedRestApiDebugDataAppenderFactory jFedRestApiDebugDataAppenderFactory = null;

        // This cast requires the logging section to use Dropwizard's default logging factory; any
        // other implementation makes it throw ClassCastException.
        final DefaultLoggingFactory loggingFactory = (DefaultLoggingFactory) configuration.getLoggingFactory();
        for (AppenderFactory appenderFactory : loggingFactory.getAppenders()) {
            if (appenderFactory instanceof JFedRestApiSiftingAppenderFactory) {
                JFedRestApiSiftingAppenderFactory jFedRestApiAppenderFactory = (JFedRestApiSiftingAppenderFactory) appenderFactory;
                // A later appender with the same MDC key replaces an earlier one, so each key maps
                // to exactly one factory.
                jFedRestApiAppenderFactoryByMDCKey.put(jFedRestApiAppenderFactory.getMdcKey(), jFedRestApiAppenderFactory);
            }
            if (appenderFactory instanceof JFedRestApiDebugDataAppenderFactory) {
                jFedRestApiDebugDataAppenderFactory = (JFedRestApiDebugDataAppenderFactory) appenderFactory;
            }
        }

        if (jFedRestApiDebugDataAppenderFactory == null) {
            throw new RuntimeException("Must configure appender jFedRestApiDebugData in dropwizard server confg yml");
        }


        final DBIFactory factory = new DBIFactory();
        // "postgresql" is the name under which this pool is registered with the environment, for
        // example for its health check.
        final DBI jdbi = factory.build(environment, configuration.getDataSourceFactory(), "postgresql");
        // On-demand DAOs take a pooled connection for each call and release it afterwards, so a
        // single instance is shared by all the resources below.
        final ExperimentDao experimentDao = jdbi.onDemand(ExperimentDao.class);
        final DebugDataDao debugDataDao = jdbi.onDemand(DebugDataDao.class);
        final SpeaksForCredentialDao speaksForCredentialDao = jdbi.onDemand(SpeaksForCredentialDao.class);

        final DebugDataManager debugDataManager = new DebugDataManager(jFedRestApiDebugDataAppenderFactory.getAppender(), debugDataDao);

        // The MDC-keyed map gives the experiment resource access to the sifting appenders
        // configured for each key.
        final ExperimentResource mainResource =
                new ExperimentResource(configuration, experimentDao, speaksForCredentialDao, debugDataManager, jFedRestApiAppenderFactoryByMDCKey);
        final DebugDataResource debugDataResource =
                new DebugDataResource(debugDataManager, debugDataDao, configuration);
        final SpeaksForCredentialResource speaksForCredentialResource =
                new SpeaksForCredentialResource(configuration, speaksForCredentialDao);
        final UserResource userResource =
                new UserResource(configuration, speaksForCredentialDao);

        // throw error on unknown properties in json for all models
        environment.getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

        environment.jersey().register(mainResource);
        environment.jersey().register(debugDataResource);
        environment.jersey().register(speaksForCredentialResource);
        environment.jersey().register(userResource);

        // allow restricted HTTP headers to be set
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

        // add CORS filter
        final FilterRegistration.Dynamic filter = environment.servlets().addFilter("CORSFilter", CrossOriginFilter.class);
        // "*" accepts cross-origin requests from any origin; only the listed request headers and
        // methods pass a preflight check.
        filter.setInitParameter("allowedOrigins", "*");
        filter.setInitParameter("allowedHeaders", "X-Requested-With,Content-Type,Accept,Origin");
        filter.setInitParameter("allowedMethods", "OPTIONS,GET,HEAD,POST,PUT,DELETE");
        // All dispatcher types means forwards, includes, error and async dispatches are filtered
        // too. The true flag places this mapping after any filters already declared.
        filter.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
    }
}
