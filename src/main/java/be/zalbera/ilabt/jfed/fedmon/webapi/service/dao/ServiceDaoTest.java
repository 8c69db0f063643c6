/*
 * Runs JUnit tests for ServiceDao against a PostgreSQL schema, using a Dropwizard application
 * started from a testing YAML configuration. The class-level setup and teardown match those for
 * the server DAO: a locked test clock, recreated tables, and a pooled JDBI that yields an
 * on-demand ServiceDao. Each test holds a shared static lock and starts from refilled fixture
 * rows. The only test inserts a service under an existing server, reads it back by its generated
 * id, and checks it, including its URI.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ServerTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ServiceTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestInstancesTestCollection;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

/**
 * @see ServiceDao
 */
public class ServiceDaoTest {
    /**
     * Because this class rule wraps setUp and tearDown, the configuration and environment are
     * ready before setUp reads them.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE
            = new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class,
            "../fedmon-webapi-service-TESTING.yml"
    );

    private static FedmonTestPostgresDB testPostgresDB;

    private static DBI jdbi;
    private static ManagedDataSource dataSource;
    /**
     * This field is static because it is built once per class and shared by the new test instance
     * JUnit makes for each method.
     */
    private static ServiceDao serviceDao;

    /**
     * The lock is shared by all instances and held from beforeEachMethod until afterEachMethod.
     */
    private static Lock lock = new ReentrantLock();

    private static Clock.DefaultTestTimeProvider timeProvider;
    private ServerTestCollection serverTestCollection;
    private ServiceTestCollection serviceTestCollection;
    private TestInstancesTestCollection testInstances;

    @BeforeClass
    public static void setUp() throws Exception {
        timeProvider = new Clock.DefaultTestTimeProvider();
        Clock.set(timeProvider);
        // lockProvider is called after set, so the test provider is the one locked in; tearDown
        // calls Clock.reset.
        Clock.lockProvider();
        testPostgresDB = new FedmonTestPostgresDB(RULE);
        // Dropping the tables and then creating them gives an empty schema at the start of the
        // class.
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();

        final FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        final Environment environment = RULE.getEnvironment();

        // === jdbi ===
        final DBIFactory factory = new DBIFactory();
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
        // With onDemand, JDBI gets a handle for each call and releases it after the call.
        serviceDao = jdbi.onDemand(ServiceDao.class);
    }

    @AfterClass
    public static void tearDown() throws Exception {

        assert(testPostgresDB != null);

        testPostgresDB.close();
        // The DAO is closed before its pool is stopped.
        jdbi.close(serviceDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        dataSource = null;
        jdbi = null;
        serviceDao = null;
        testPostgresDB = null;

        System.gc();

        Clock.reset();
    }

    @Before
    public void beforeEachMethod() throws SQLException {
        // a lock to keep tests from running concurrently on the shared DB
        lock.lock();

        assert(testPostgresDB != null);

        // Refilling here undoes inserts from earlier tests, so the row with fixture index 0 is
        // there for testInsert.
        testPostgresDB.refillDB();

        timeProvider.setNowOffsetMinutes(0);
        serviceTestCollection = new ServiceTestCollection();
        serverTestCollection = new ServerTestCollection();
        testInstances = new TestInstancesTestCollection();
    }

    @After
    public void afterEachMethod() throws SQLException {
        // This runs after failing tests too, so the lock is always released.
        lock.unlock();
    }

    @Test
    public void testInsert() throws Exception {
        // The parent server comes from the fixtures, so the new service points at a row that
        // exists.
        final Server serverA = serverTestCollection.getByIndex(0);

        // No id is set; the database assigns it in insert.
        final Service newService = new ServiceBuilder().setApi("Geni.AM").setApiVersion("3")
                .setUrl("URL")
                .setUrn("urn:publicid:IDN+new.example.com+authority+cm")
                .setServer(serverA).create();

        final Integer newId = serviceDao.insert(newService);
        assertThat(newId, is(notNullValue()));
        final ServiceBuilder expectedNewServiceBuilder = new ServiceBuilder(newService);
        expectedNewServiceBuilder.setId(newId);
        RULE.getConfiguration().getJsonLdObjectsMetaData().makeUriTool("http://localhost:9000").setBuilderUri(expectedNewServiceBuilder, true);

        final Service expectedNewService = expectedNewServiceBuilder.create();
        final Service actualNewService = serviceDao.findById(newId);

        System.out.println("Lookup inserted service (" + newId + ") result: " + actualNewService);
        assertThat(actualNewService, is(notNullValue()));
        assertThat(actualNewService.getId(), is(equalTo(newId)));
        // Unlike an ignore-URI comparison, this also requires the actual service to have a URI.
        serviceTestCollection.assertSameAndExpectActualHasUri(expectedNewService, actualNewService, true);
    }
}
