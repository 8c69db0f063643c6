/*
 * Starts the Dropwizard web service and wires its database access objects to its REST endpoints.
 * main builds an instance and runs it with the command-line arguments, and
 * initializeDaosAndResources, the override of the base setup hook, hands the work to a public
 * static helper together with the base class's email sender. The helper creates the data-access
 * objects from one DBI handle and builds the testbed resource and the shared cache first, because
 * later resources take them. It then builds every other resource, makes JSON parsing strict and
 * registers the resources with Jersey. The shared cache it returns is kept in a field that
 * getSharedResourceCache exposes.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.app;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.AdminDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FederationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FederationTestbedMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FrequencyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GraphDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GuiConfigSetDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.JFedExperimenterGuiConfigDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.JFedUserStatisticsDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.LogDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.OrganisationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ProxyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceClassDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResultDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerGlimpseDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TaskDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDefinitionDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceStatisticsDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedCategoryDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserConfigSetMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.AdminResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.FederationResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.FrequencyResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.GraphResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.GuiConfigSetResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.JFedExperimenterGuiConfigResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.JFedUserStatisticsResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.LogResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.OrganisationResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ProxyResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResourceClassResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResourceMappingResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResourceResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResultResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.RootResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.RrdResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ServerGlimpseResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ServerResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ServiceResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.SharedResourceCache;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TaskResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestDefinitionResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestInstanceResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestInstanceStatisticsResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestbedCategoryResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestbedResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestbedXmlResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.UserConfigSetMappingResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.UserResource;
import be.zalbera.ilabt.jfed.fedmon.origins_service.util.EmailSender;

import com.fasterxml.jackson.databind.DeserializationFeature;

import io.dropwizard.setup.Environment;

import org.skife.jdbi.v2.DBI;

/**
 * Application class for the Fedmon application.
 * <p>
 * This class is a basic Dropwizard application configuration.
 * It contains the configuration for this application and a main class to run it as jar.
 *
 * @param <Conf> The configuration generic needs to be of subclass FedmonWebApiServiceConfiguration.
 */
public class FedmonWebApiServiceApplication<Conf extends FedmonWebApiServiceConfiguration> extends AbstractWebApiApplication<Conf> {
    /**
     * Start the fedmonApplication with configured args.
     *
     * @param args the arguments given to the application.
     * @throws Exception If the application crashes to persist.
     */
    public static void main(String[] args) throws Exception {
        // With no target type, the diamond infers Conf as its bound,
        // FedmonWebApiServiceConfiguration, and run then takes the command-line arguments through
        // the Dropwizard startup path.
        new FedmonWebApiServiceApplication<>().run(args);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public FedmonWebApiServiceApplication() {
        // Passes the base class the name of the migrations resource file that belongs to this
        // service.
        super("migrations.xml");
    }

    /**
     * Get the name of the application.
     *
     * @return application name.
     */
    @Override
    public String getName() {
        // Dropwizard uses this name when the application identifies itself, for example in
        // command-line help output.
        return "fedmon-webapi-service";
    }

    /**
     * Null until initializeDaosAndResources has run, so getSharedResourceCache returns null if it
     * is called before setup.
     */
    protected SharedResourceCache sharedResourceCache;

    /**
     * Run the main setup and configuration for the fedmonApplication.
     *
     *
     * @param configuration the configuration of the application.
     * @param environment   the environment in which the application will be deployed.
     */
    @Override
    public void initializeDaosAndResources(final Conf configuration, final Environment environment, final DBI jdbi) {
        // Keeping the wiring in a static method lets the same setup run with any configuration,
        // environment, DBI handle and email sender, not only through an instance of this class.
        sharedResourceCache = initializeDaosAndResourcesHelper(configuration, environment, jdbi, getEmailSender());
    }

    /**
     * Construction order follows the constructor arguments: a resource or cache can only be built
     * once everything it takes exists. The method has a side effect on the environment (Jersey
     * registrations and the Jackson setting) as well as returning the cache.
     */
    public static SharedResourceCache initializeDaosAndResourcesHelper(final FedmonWebApiServiceConfiguration configuration, final Environment environment, final DBI jdbi, final EmailSender emailSender) {
        // JDBI v2 onDemand returns a SQL-object proxy that takes a handle for each method call and
        // releases it afterwards, so these objects hold no connection between calls and can be
        // shared by the resources.
        final TaskDao taskDao = jdbi.onDemand(TaskDao.class);
        final TestInstanceDao testInstanceDao = jdbi.onDemand(TestInstanceDao.class);
        final TestInstanceStatisticsDao testInstanceStatisticsDao = jdbi.onDemand(TestInstanceStatisticsDao.class);
        final TestDefinitionDao testDefinitionDao = jdbi.onDemand(TestDefinitionDao.class);
        final ResultDao resultDao = jdbi.onDemand(ResultDao.class);
        final FrequencyDao frequencyDao = jdbi.onDemand(FrequencyDao.class);
        final UserDao userDao = jdbi.onDemand(UserDao.class);
        // LogDao and GraphDao are constructed directly around the DBI instead of being created as
        // onDemand proxies.
        final LogDao logDao = new LogDao(jdbi);
        final GraphDao graphDao = new GraphDao(jdbi);
        final AdminDao adminDao = jdbi.onDemand(AdminDao.class);
        final TestbedCategoryDao testbedCategoryDao = jdbi.onDemand(TestbedCategoryDao.class);
        final TestbedDao testbedDao = jdbi.onDemand(TestbedDao.class);
        final OrganisationDao organisationDao = jdbi.onDemand(OrganisationDao.class);
        final ProxyDao proxyDao = jdbi.onDemand(ProxyDao.class);
        final ServerDao serverDao = jdbi.onDemand(ServerDao.class);
        final ServiceDao serviceDao = jdbi.onDemand(ServiceDao.class);
        final ServerGlimpseDao serverGlimpseDao = jdbi.onDemand(ServerGlimpseDao.class);
        final FederationDao federationDao = jdbi.onDemand(FederationDao.class);
        final FederationTestbedMappingDao ftMappingDao = jdbi.onDemand(FederationTestbedMappingDao.class);
        final JFedExperimenterGuiConfigDao jFedExperimenterGuiConfigDao = jdbi.onDemand(JFedExperimenterGuiConfigDao.class);
        final UserConfigSetMappingDao userConfigSetMappingDao = jdbi.onDemand(UserConfigSetMappingDao.class);
        final GuiConfigSetDao guiConfigSetDao = jdbi.onDemand(GuiConfigSetDao.class);
        final ResourceDao resourceDao = jdbi.onDemand(ResourceDao.class);
        final ResourceClassDao resourceClassDao = jdbi.onDemand(ResourceClassDao.class);
        final ResourceMappingDao resourceMappingDao = jdbi.onDemand(ResourceMappingDao.class);
        final JFedUserStatisticsDao jFedUserStatisticsDao = jdbi.onDemand(JFedUserStatisticsDao.class);

        // Must be built before the shared cache, FederationResource and ResultResource, since each
        // of those takes this exact instance.
        final TestbedResource testbedResource = new TestbedResource(testbedDao, testbedCategoryDao, serverDao, serviceDao, organisationDao, proxyDao, ftMappingDao, configuration);

        // One cache object is handed to the rrd, federation, test instance, test definition,
        // organisation, server, service and server glimpse resources, so all eight work with the
        // same instance.
        SharedResourceCache sharedResourceCache = new SharedResourceCache(configuration, testInstanceDao, testDefinitionDao, serverGlimpseDao, frequencyDao,
                federationDao, testbedResource);

        // The resources from here on take their DAOs plus the configuration; their relative order
        // only matters where one takes the cache, the testbed resource or the GUI config resource.
        final FrequencyResource frequencyResource = new FrequencyResource(frequencyDao, configuration);
        final UserResource userResource = new UserResource(userDao, taskDao, configuration);
        final FederationResource federationResource = new FederationResource(federationDao, ftMappingDao, sharedResourceCache, testbedResource, configuration);
        final LogResource logResource = new LogResource(logDao, configuration);
        final GraphResource graphResource = new GraphResource(graphDao, configuration);
        final RrdResource rrdResource = new RrdResource(configuration, sharedResourceCache, testInstanceDao);
        final AdminResource adminResource = new AdminResource(adminDao, taskDao, configuration);
        final TestbedCategoryResource testbedCategoryResource = new TestbedCategoryResource(testbedCategoryDao, configuration);
        final TestbedXmlResource testbedXmlResource = new TestbedXmlResource(testbedDao, serviceDao, configuration);
        final TaskResource taskResource = new TaskResource(taskDao, adminDao, testInstanceDao, configuration);
        // ResultResource has the widest set of collaborators here and is the only resource given
        // the email sender passed into this method.
        final ResultResource resultResource = new ResultResource(taskDao, resultDao, testInstanceDao, testInstanceStatisticsDao, frequencyDao,
                testDefinitionDao, adminDao, userDao, testbedResource, configuration, emailSender);
        final TestInstanceResource testInstanceResource = new TestInstanceResource(testInstanceDao, configuration, sharedResourceCache);
        final TestInstanceStatisticsResource testInstanceStatisticsResource = new TestInstanceStatisticsResource(testInstanceStatisticsDao, configuration);
        final TestDefinitionResource testDefinitionResource = new TestDefinitionResource(testDefinitionDao, configuration, sharedResourceCache);
        final OrganisationResource organisationResource = new OrganisationResource(organisationDao, configuration, sharedResourceCache);
        final ServerResource serverResource = new ServerResource(serverDao, serviceDao, configuration, sharedResourceCache);
        final ServiceResource serviceResource = new ServiceResource(serviceDao, configuration, sharedResourceCache);
        final ProxyResource proxyResource = new ProxyResource(proxyDao, configuration);
        final RootResource rootResource = new RootResource(configuration);
        final ServerGlimpseResource serverGlimpseResource = new ServerGlimpseResource(serverGlimpseDao, configuration, sharedResourceCache);
        // Must exist before the config-set, resource-class, resource, resource-mapping and user-mapping resources below,
        // which are given this instance.
        final JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource = new JFedExperimenterGuiConfigResource(jFedExperimenterGuiConfigDao,
                userConfigSetMappingDao, guiConfigSetDao, resourceClassDao, resourceDao, configuration, jFedUserStatisticsDao);
        final GuiConfigSetResource guiConfigSetResource = new GuiConfigSetResource(guiConfigSetDao, userConfigSetMappingDao, configuration, jFedExperimenterGuiConfigResource);
        final ResourceClassResource resourceClassResource = new ResourceClassResource(resourceClassDao, configuration, jFedExperimenterGuiConfigResource);
        final ResourceResource resourceResource = new ResourceResource(resourceDao, configuration, jFedExperimenterGuiConfigResource);
        final ResourceMappingResource resourceMappingResource = new ResourceMappingResource(resourceMappingDao, configuration, jFedExperimenterGuiConfigResource);
        final UserConfigSetMappingResource userConfigSetMappingResource = new UserConfigSetMappingResource(userConfigSetMappingDao, configuration, jFedExperimenterGuiConfigResource);
        final JFedUserStatisticsResource jFedUserStatisticsResource = new JFedUserStatisticsResource(jFedUserStatisticsDao, configuration);


        // Turns on FAIL_ON_UNKNOWN_PROPERTIES on the environment's Jackson mapper, so a JSON body
        // carrying fields the target class lacks fails to deserialize instead of those fields
        // being silently dropped.
        environment.getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

        // Only resources registered with Jersey become reachable over HTTP; a new resource built
        // above must also be registered here. The DAOs and the shared cache are not registered,
        // only passed to resources.
        environment.jersey().register(adminResource);
        environment.jersey().register(testbedCategoryResource);
        environment.jersey().register(userResource);
        environment.jersey().register(logResource);
        environment.jersey().register(graphResource);
        environment.jersey().register(rrdResource);
        environment.jersey().register(frequencyResource);
        environment.jersey().register(testbedResource);
        environment.jersey().register(testbedXmlResource);
        environment.jersey().register(taskResource);
        environment.jersey().register(resultResource);
        environment.jersey().register(testInstanceResource);
        environment.jersey().register(testInstanceStatisticsResource);
        environment.jersey().register(testDefinitionResource);
        environment.jersey().register(organisationResource);
        environment.jersey().register(serverResource);
        environment.jersey().register(serviceResource);
        environment.jersey().register(proxyResource);
        environment.jersey().register(rootResource);
        environment.jersey().register(jFedExperimenterGuiConfigResource);
        environment.jersey().register(guiConfigSetResource);
        environment.jersey().register(resourceClassResource);
        environment.jersey().register(resourceResource);
        environment.jersey().register(resourceMappingResource);
        environment.jersey().register(userConfigSetMappingResource);
        environment.jersey().register(serverGlimpseResource);
        environment.jersey().register(federationResource);
        environment.jersey().register(jFedUserStatisticsResource);

        // The instance path stores this return value in the sharedResourceCache field.
        return sharedResourceCache;
    }

    public SharedResourceCache getSharedResourceCache() {
        return sharedResourceCache;
    }
}
