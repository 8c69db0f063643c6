/*
 * Starts the REST service on Dropwizard. In initialize it registers the static website, the
 * database migration commands and the Swagger bundle. In run it first starts the JavaFX toolkit.
 * It then scans the configured logging appenders for the per-MDC-key sifting factories and the
 * required debug-data appender, and builds on-demand JDBI DAOs against the configured data source.
 * Those pieces are wired into a shared DebugDataManager and four Jersey resources that also share
 * the configuration. Finally it makes JSON input strict and adds a CORS filter. Appender discovery
 * must come before the DebugDataManager is built, because the manager needs that appender.
 */
package be.zalbera.ilabt.jfed.restapi;

import be.zalbera.ilabt.jfed.restapi.dao.DebugDataDao;
import be.zalbera.ilabt.jfed.restapi.dao.ExperimentDao;
import be.zalbera.ilabt.jfed.restapi.dao.SpeaksForCredentialDoa;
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
import io.federecio.dropwizard.swagger.SwaggerBundle;
import io.federecio.dropwizard.swagger.SwaggerBundleConfiguration;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javafx.embed.swing.JFXPanel;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;

import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.skife.jdbi.v2.DBI;

public class JFedRestApiApplication extends Application<JFedRestApiConfiguration> {

    /**
     * Dropwizard's run parses the command line, for example a server or db subcommand plus the
     * YAML file, and then calls initialize and run below.
     */
    public static void main(final String[] args) throws Exception {
        new JFedRestApiApplication().run(args);
    }

    @Override
    public String getName() {
        return "f-interop-bridge-webapi-service";
    }

    @Override
    public void initialize(final Bootstrap<JFedRestApiConfiguration> bootstrap) {
        // add static website files:
        bootstrap.addBundle(new AssetsBundle("/website", "/", "index.html"));

        // Adds the db command-line subcommands, which migrate the schema through the same data
        // source that the DAOs in run use.
        bootstrap.addBundle(new MigrationsBundle<JFedRestApiConfiguration>() {
            @Override
            public DataSourceFactory getDataSourceFactory(JFedRestApiConfiguration configuration) {
                return configuration.getDataSourceFactory();
            }
        });

        // The Swagger bundle takes its settings from the swagger section of the YAML, through the
        // configuration getter.
        bootstrap.addBundle(new SwaggerBundle<JFedRestApiConfiguration>() {
            @Override
            protected SwaggerBundleConfiguration getSwaggerBundleConfiguration(JFedRestApiConfiguration configuration) {
                return configuration.getSwaggerBundleConfiguration();
            }
        });
    }

    @Override
    public void run(final JFedRestApiConfiguration configuration,
                    final Environment environment) {
        // init JavaFX toolkit
        try {
            // Building a JFXPanel starts the JavaFX toolkit as a side effect. If it fails, startup
            // is aborted with a clear message instead of failing later on first JavaFX use.
            new JFXPanel(); // <- do not remove
        } catch (RuntimeException ex) {
            throw new RuntimeException("Could not successfully load JavaFX toolkit", ex);
        }

        /* setup log appenders that depend on experiment/webcall */
        Map<String, JFedRestApiSiftingAppenderFactory> jFedRestApiAppenderFactoryByMDCKey = new HashMap<>();
        // Sifting factories are keyed by their MDC key, so a later appender with the same key
        // replaces an earlier one. If several debug-data appenders are configured, the last one in
        // the list is used.
        JFedRestApiDebugDataAppenderFactory jFedRestApiDebugDataAppenderFactory = null;
        // The cast requires the default logging factory; any other logging factory type stops
        // startup with a ClassCastException.
        DefaultLoggingFactory loggingFactory = (DefaultLoggingFactory) configuration.getLoggingFactory();
        for (AppenderFactory appenderFactory : loggingFactory.getAppenders()) {
            if (appenderFactory instanceof JFedRestApiSiftingAppenderFactory) {
                JFedRestApiSiftingAppenderFactory jFedRestApiAppenderFactory = (JFedRestApiSiftingAppenderFactory) appenderFactory;
                jFedRestApiAppenderFactoryByMDCKey.put(jFedRestApiAppenderFactory.getMdcKey(), jFedRestApiAppenderFactory);
            }
            if (appenderFactory instanceof JFedRestApiDebugDataAppenderFactory)
                jFedRestApiDebugDataAppenderFactory = (JFedRestApiDebugDataAppenderFactory) appenderFactory;
        }
        // Startup fails here rather than passing a null appender to DebugDataManager below.
        if (jFedRestApiDebugDataAppenderFactory == null)
            throw new RuntimeException("Must configure appender jFedRestApiDebugData in dropwizard server confg yml");


        /* create DAO objects */
        final DBIFactory factory = new DBIFactory();
        // The name is what Dropwizard uses for the managed pool, its health check and its metrics.
        final DBI jdbi = factory.build(environment, configuration.getDataSourceFactory(), "postgresql");
        // With onDemand, each DAO call takes a pooled connection and releases it afterwards, so
        // one DAO instance can be shared by all resources and requests.
        final ExperimentDao experimentDao = jdbi.onDemand(ExperimentDao.class);
        final DebugDataDao debugDataDao = jdbi.onDemand(DebugDataDao.class);
        final SpeaksForCredentialDoa speaksForCredentialDoa = jdbi.onDemand(SpeaksForCredentialDoa.class);

        /* create debug data manager */
        final DebugDataManager debugDataManager = new DebugDataManager(
                jFedRestApiDebugDataAppenderFactory.getAppender(),
                debugDataDao);

        /* create API resources */
        final ExperimentResource mainResource = new ExperimentResource(
                configuration,
                experimentDao,
                speaksForCredentialDoa,
                debugDataManager,
                jFedRestApiAppenderFactoryByMDCKey);
        // Gets the same DebugDataManager as ExperimentResource, so both work on one shared set of
        // debug-data state.
        final DebugDataResource debugDataResource = new DebugDataResource(
                debugDataManager,
                debugDataDao,
                configuration);
        final SpeaksForCredentialResource speaksForCredentialResource = new SpeaksForCredentialResource(
                configuration,
                speaksForCredentialDoa);
        final UserResource userResource = new UserResource(configuration, speaksForCredentialDoa);

        /* configure json deserializer to be strict
         * --> unknown vars are rejected
         */
        environment.getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

        /* register resources so DropWizard knows about them */
        environment.jersey().register(mainResource);
        // These are registered as instances, so Jersey serves every request with these same
        // objects and any state they hold is shared across concurrent requests.
        environment.jersey().register(debugDataResource);
        environment.jersey().register(speaksForCredentialResource);
        environment.jersey().register(userResource);

        /* CORS headers */
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        // The setProperty call above is JVM-wide and applies to every HTTP client connection in
        // the process, not only to this filter.
        final FilterRegistration.Dynamic filter = environment.servlets().addFilter("CORSFilter", CrossOriginFilter.class);
        filter.setInitParameter("allowedOrigins", "*");  // allowed origins comma separated
        // A preflight request asking for headers outside this list gets no CORS approval.
        filter.setInitParameter("allowedHeaders", "X-Requested-With,Content-Type,Accept,Origin");// allowed headers comma separated
        filter.setInitParameter("allowedMethods", "OPTIONS,GET,HEAD,POST,PUT,DELETE");// allow methods comma separated
        filter.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
    }


}
