/*
 * Starts the bug-report web service and wires its data access and REST endpoints. The constructor
 * hands the base class the name of the migrations resource. run lets the base class do its setup
 * first, then passes the inherited jdbi handle and email sender to a static helper. The helper
 * creates the DAOs, builds the OAuth resource and hands it to the bug report resource, then
 * registers both resources with Jersey.
 */
package be.zalbera.ilabt.jfed.bugreport;

import be.zalbera.ilabt.jfed.bugreport.dao.BugReportCallDao;
import be.zalbera.ilabt.jfed.bugreport.dao.BugReportDao;
import be.zalbera.ilabt.jfed.bugreport.dao.OAuthDao;
import be.zalbera.ilabt.jfed.bugreport.resource.BugReportResource;
import be.zalbera.ilabt.jfed.bugreport.resource.OAuthResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfigurationIface;
import be.zalbera.ilabt.jfed.fedmon.origins_service.util.EmailSender;

import io.dropwizard.setup.Environment;

import org.skife.jdbi.v2.DBI;

public class JFedBugReportWebApiApplication extends AbstractWebApiApplication<JFedBugReportWebApiConfiguration> {
    public static void main(String[] args) throws Exception {
        new JFedBugReportWebApiApplication().run(args);
    }

    public JFedBugReportWebApiApplication() {
        super("jfed-bugreport-migrations.xml");
    }


    @Override
    public String getName() {
        return "fedmon-webapi";
    }

    @Override
    public void run(JFedBugReportWebApiConfiguration configuration, Environment environment) {
        // Base setup runs first because the wiring below reads the inherited jdbi and emailSender
        // fields.
        super.run(configuration, environment);

        initializeDaosAndResources(configuration, environment, jdbi);
    }

    @Override
    public void initializeDaosAndResources(JFedBugReportWebApiConfiguration configuration, Environment environment, DBI jdbi) {
        initializeDaosAndResourcesHelper(configuration, environment, jdbi, emailSender);
    }


    /**
     * The static, intersection-typed signature lets any configuration implementing both interfaces
     * reuse this wiring. The same object is passed twice to each resource, once in each interface
     * role.
     */
    public static <Conf extends JFedBugReportWebApiConfigurationIface & AbstractWebApiConfigurationIface> void initializeDaosAndResourcesHelper(Conf configuration, Environment environment, DBI jdbi, EmailSender emailSender) {
        // jDBI on-demand DAOs open and close a handle for each call, so they can be shared by the
        // resources.
        final BugReportDao bugReportDao = jdbi.onDemand(BugReportDao.class);
        final BugReportCallDao bugReportCallDao = jdbi.onDemand(BugReportCallDao.class);
        final OAuthDao oAuthDao = jdbi.onDemand(OAuthDao.class);
        final OAuthResource oAuthResource = new OAuthResource(configuration, configuration, emailSender, oAuthDao);
        final BugReportResource bugReportResource =
            new BugReportResource(
                bugReportDao,
                bugReportCallDao,
                configuration,
                configuration,
                emailSender,
                oAuthResource);

        environment.jersey().register(bugReportResource);
        environment.jersey().register(oAuthResource);
    }
}
