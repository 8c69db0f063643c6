/*
 * Runs JUnit tests for ServerDao against a PostgreSQL schema, using a Dropwizard application
 * started from a testing YAML configuration. Once per class, setUp installs a test clock,
 * recreates all tables, builds a data source and a JDBI instance, and gets an on-demand ServerDao;
 * tearDown releases them again. Around each test, a shared static lock is held, the database is
 * refilled with fixture rows, and the fixture collections are rebuilt. The lookup tests compare
 * DAO results with those fixtures while ignoring URIs, and the insert test writes a new server and
 * reads it back.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.LinkedTestbedDataTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ServerTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestInstancesTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestbedTestCollection;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.util.Arrays;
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
 * @see ServerDao
 */
public class ServerDaoTest {
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE
            = new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class,
            "../fedmon-webapi-service-TESTING.yml"
    );

    /**
     * Owns the test schema: setUp drops and creates the tables, each test refills them, and
     * tearDown closes it.
     */
    private static FedmonTestPostgresDB testPostgresDB;

    /**
     * These are static because setUp creates them once, while JUnit makes a new test instance for
     * every test method.
     */
    private static DBI jdbi;
    private static ManagedDataSource dataSource;
    private static ServerDao serverDao;

    /**
     * The lock is static so that every test instance shares it; each test holds it from
     * beforeEachMethod until afterEachMethod.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Kept so beforeEachMethod can reset the clock offset to zero before every test.
     */
    private static Clock.DefaultTestTimeProvider timeProvider;
    /**
     * These fixture collections are rebuilt in beforeEachMethod, so each test starts from fresh
     * expected objects.
     */
    private TestbedTestCollection testbedTestCollection;
    private ServerTestCollection serverTestCollection;
    private LinkedTestbedDataTestCollection linkedTestbedDataTestCollection;
    private TestInstancesTestCollection testInstances;

    @BeforeClass
    public static void setUp() throws Exception {
        // The test provider is passed to Clock.set before lockProvider is called, so the provider
        // that gets locked is the test one; Clock.reset in tearDown undoes this.
        timeProvider = new Clock.DefaultTestTimeProvider();
        Clock.set(timeProvider);
        Clock.lockProvider();
        testPostgresDB = new FedmonTestPostgresDB(RULE);
        // Dropping the tables before creating them gives an empty schema no matter what an earlier
        // run left behind.
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();

        final FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        final Environment environment = RULE.getEnvironment();

        // === jdbi ===
        final DBIFactory factory = new DBIFactory();
        // The connection pool is built from the configured data source factory and registered
        // under the name "postgresql" with the application's metrics.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
        // With onDemand, JDBI opens a handle for each DAO call and releases it afterwards, so no
        // handle stays open between tests.
        serverDao = jdbi.onDemand(ServerDao.class);
    }

    @AfterClass
    public static void tearDown() throws Exception {

        // This assert only runs when the JVM is started with -ea.
        assert(testPostgresDB != null);

        testPostgresDB.close();
        // The DAO is closed through JDBI before the pool is stopped, because the DAO draws its
        // connections from that pool.
        jdbi.close(serverDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        // Clearing the static references lets their objects be collected once the class is done;
        // System.gc only asks for a collection.
        dataSource = null;
        jdbi = null;
        serverDao = null;
        testPostgresDB = null;

        System.gc();

        Clock.reset();
    }

    @Before
    public void beforeEachMethod() throws SQLException {
        // a lock to keep tests from running concurrently on the shared DB
        lock.lock();

        assert(testPostgresDB != null);

        // Refilling the tables means every test sees the same fixture rows, even if an earlier
        // test inserted or changed rows.
        testPostgresDB.refillDB();

        // An offset of 0 puts the test clock back at its base time, so any shift made by an
        // earlier test is undone.
        timeProvider.setNowOffsetMinutes(0);
        serverTestCollection = new ServerTestCollection();
        // Supplies the servers with their linked testbeds. The find tests take their expected
        // testbed data and full servers from here.
        linkedTestbedDataTestCollection = new LinkedTestbedDataTestCollection(false, -1, null);
        testbedTestCollection = new TestbedTestCollection();
        testInstances = new TestInstancesTestCollection();
    }

    @After
    public void afterEachMethod() throws SQLException {
        // JUnit runs @After even when a test fails, so the lock is released either way.
        lock.unlock();
    }

    @Test
    public void testFindById1() throws Exception {
        final int index = 0;
        ServerBuilder expectedServer = serverTestCollection.getBuilderByIndex(index);
        // findById is expected to return the testbed only in its MINIMAL_ID_ONLY form, so the
        // fixture's full testbed is reduced the same way before the comparison.
        expectedServer.setTestbed(TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, linkedTestbedDataTestCollection.getServerByIndex(index).getTestbed()));
        Integer id = expectedServer.getId();
        Server actualServer = serverDao.findById(id);
        assertThat("Did not find server " + id, actualServer, is(notNullValue()));
        // Fields that come from the URI are left out, because the fixture builder sets no URI.
        serverTestCollection.assertSameButIgnoreUri(actualServer, expectedServer.create());

    }

    @Test
    public void testFindWithServiceById1() throws Exception {
        final int index = 0;
        // findWithServicesById is compared against the full linked server, with no minimizing,
        // because this lookup is expected to return the nested data.
        Server expectedServer = linkedTestbedDataTestCollection.getServerByIndex(index);
        Integer id = expectedServer.getId();
        Server actualServer = serverDao.findWithServicesById(id);
        assertThat("Did not find server " + id, actualServer, is(notNullValue()));
        serverTestCollection.assertSameButIgnoreUri(actualServer, expectedServer);
    }

    @Test
    public void testFindById2() throws Exception {
        // Same check as testFindById1, for the fixture server at index 1.
        final int index = 1;
        ServerBuilder expectedServer = serverTestCollection.getBuilderByIndex(index);
        expectedServer.setTestbed(TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, linkedTestbedDataTestCollection.getServerByIndex(index).getTestbed()));
        Integer id = expectedServer.getId();
        Server actualServer = serverDao.findById(id);
        assertThat("Did not find server " + id, actualServer, is(notNullValue()));
        serverTestCollection.assertSameButIgnoreUri(actualServer, expectedServer.create());
    }

    @Test
    public void testFindWithServiceById2() throws Exception {
        final int index = 1;
        Server expectedServer = linkedTestbedDataTestCollection.getServerByIndex(index);
        Integer id = expectedServer.getId();
        Server actualServer = serverDao.findWithServicesById(id);
        assertThat("Did not find server " + id, actualServer, is(notNullValue()));
        serverTestCollection.assertSameButIgnoreUri(actualServer, expectedServer);
    }

    @Test
    public void testFindById3() throws Exception {
        // Same check for index 2.
        final int index = 2;
        ServerBuilder expectedServer = serverTestCollection.getBuilderByIndex(index);
        expectedServer.setTestbed(TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, linkedTestbedDataTestCollection.getServerByIndex(index).getTestbed()));
        Integer id = expectedServer.getId();
        Server actualServer = serverDao.findById(id);
        assertThat("Did not find server " + id, actualServer, is(notNullValue()));
        serverTestCollection.assertSameButIgnoreUri(actualServer, expectedServer.create());
    }

    @Test
    public void testFindWithServiceById3() throws Exception {
        final int index = 2;
        Server expectedServer = linkedTestbedDataTestCollection.getServerByIndex(index);
        Integer id = expectedServer.getId();
        Server actualServer = serverDao.findWithServicesById(id);
        assertThat("Did not find server " + id, actualServer, is(notNullValue()));
        serverTestCollection.assertSameButIgnoreUri(actualServer, expectedServer);
    }

    @Test
    public void testInsert() throws Exception {
        // The new server is linked to the first fixture testbed, which already exists after
        // refillDB.
        final Testbed testbedA = testbedTestCollection.getByIndex(0);
        // No id is set here; the database assigns one on insert. The scs and user-auth fields are
        // left null.
        final Server newServer = new ServerBuilder().setTestbed(testbedA).
                setAllowedCertificateAlias("certAliasNew").setCertificateChain("NewChain").
                setBaseUrl("http://new.example.com/").setUrnTld("new.example.com").
                setFlags(Arrays.asList("workaroundMustReconnectEachCall", "featureStitching")).
                setLocation(new Location("BE", 0.2, 0.3, "no address")).
                setName("New Server for test").setServerType("new").setDefaultScs(null).setDefaultUserAuth(null).
                setScs(null).setUserAuth(null).create();

        // insert returns the generated key, and that key is then used for the lookup.
        final Integer newId = serverDao.insert(newServer);
        assertThat(newId, is(notNullValue()));
        final ServerBuilder expectedNewServerBuilder = new ServerBuilder(newServer);
        expectedNewServerBuilder.setId(newId);
        RULE.getConfiguration().getJsonLdObjectsMetaData().makeUriTool("http://localhost:9000").setBuilderUri(expectedNewServerBuilder, true);

        final Server expectedNewServer = expectedNewServerBuilder.create();
        final Server actualNewServer = serverDao.findById(newId);

        System.out.println("Lookup inserted server (" + newId + ") result: " + actualNewServer);
        assertThat(actualNewServer, is(notNullValue()));
        assertThat(actualNewServer.getId(), is(equalTo(newId)));
        // This check also requires the actual server to carry a URI, unlike the
        // assertSameButIgnoreUri used in the find tests.
        serverTestCollection.assertSameAndExpectActualHasUri(expectedNewServer, actualNewServer, true);
    }
}
