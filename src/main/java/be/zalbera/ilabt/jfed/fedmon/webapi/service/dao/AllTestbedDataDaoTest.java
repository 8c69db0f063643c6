/*
 * Integration test of TestbedDao against a Postgres database, run inside the web API application
 * that DropwizardAppRule starts once from the testing YAML. setUp rebuilds the schema, builds its
 * own connection pool and JDBI instance, and obtains an on-demand DAO that the test shares through
 * static fields. Before each test a static lock is taken, the database is refilled and fresh
 * expected-data collections are built; afterEachMethod releases the lock. The one test fetches
 * every testbed, prints each as JSON, then compares each testbed, its organisation, its servers
 * and their services with the expected data, ignoring URIs. tearDown closes the database helper,
 * releases the DAO, stops the pool and resets Clock.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.LinkedTestbedDataTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.OrganisationTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ServerTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ServiceTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestbedTestCollection;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

public class AllTestbedDataDaoTest {
    /**
     * Used only to log a testbed that cannot be turned into JSON for the printout in testFindAll.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AllTestbedDataDaoTest.class);

    /**
     * Starts the application once for the whole class. The raw Class cast lets the application
     * class fit the rule's generic constructor.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    /**
     * The static fields are set once in setUp, shared by every test, and nulled again in tearDown.
     */
    private static FedmonTestPostgresDB testPostgresDB;
    private static DBI jdbi;
    private static ManagedDataSource dataSource;
    private static TestbedDao testbedDao;
    private static Lock lock = new ReentrantLock();
    /**
     * The instance fields are rebuilt in beforeEachMethod, so each test gets expectations that
     * match the freshly refilled database.
     */
    private LinkedTestbedDataTestCollection linkedTestbedDataTestCollection;
    private TestbedTestCollection testbedTestCollection;
    private OrganisationTestCollection organisationTestCollection;
    private ServerTestCollection serverTestCollection;
    private ServiceTestCollection serviceTestCollection;

    @BeforeClass
    public static void setUp() throws Exception {
        // Set before any database work, so the table setup and every DAO call read time from the
        // test provider. Clock.reset at the end of tearDown undoes this.
        Clock.set(new Clock.DefaultTestTimeProvider());
        testPostgresDB = new FedmonTestPostgresDB(RULE);
        // Dropping before creating gives a known schema even if an earlier run left tables behind.
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();

        FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        Environment environment = RULE.getEnvironment();
        // build a DBIFactory and the JDBI instance
        final DBIFactory factory = new DBIFactory();
        // This pool is separate from the application's own pool. It is built from the same data
        // source settings and stopped by hand in tearDown.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");

        // An on-demand DAO opens and closes a handle around each call, so no connection stays open
        // between tests.
        testbedDao = jdbi.onDemand(TestbedDao.class);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Java asserts run only with -ea. Without that flag, a null here surfaces as a
        // NullPointerException on close instead.
        assert testPostgresDB != null;
        testPostgresDB.close();

        jdbi.close(testbedDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        // Nulling the statics and requesting a collection lets the pool, JDBI and DAO objects be
        // reclaimed before later test classes run in the same JVM.
        dataSource = null;
        jdbi = null;
        testbedDao = null;

        testPostgresDB = null;

        System.gc();
        Clock.reset();
    }

    @Before
    public void beforeEachMethod() throws SQLException {
        // Held for the whole test and released in afterEachMethod. Because the lock is static,
        // tests of this class never overlap.
        lock.lock();
        //only clear and refill
        assert testPostgresDB != null;
        // Restores the fixture rows, so each test starts from the same data whatever earlier tests
        // changed.
        testPostgresDB.refillDB();

        linkedTestbedDataTestCollection = new LinkedTestbedDataTestCollection(true, 0, "http://localhost:9000");
        testbedTestCollection = new TestbedTestCollection();
        organisationTestCollection = new OrganisationTestCollection();
        serverTestCollection = new ServerTestCollection();
        serviceTestCollection = new ServiceTestCollection();
    }

    @After
    public void afterEachMethod() throws SQLException {
        lock.unlock();
    }

    @Test
    public void testFindAll() throws Exception {
        // query all testbeds
        List<TestbedBuilder> res = testbedDao.query(null, null, null, null, null, null, true);
        System.out.println("testFindAll res:");
        for (TestbedBuilder testbed : res) {
            // The minimized copy is built only for printing. The assertions further down work on a
            // fresh create() of each builder.
            Testbed testbedForString = TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN, testbed.create());
            ObjectMapper mapper = new ObjectMapper();
            // A JSON conversion failure is only logged, so the debug printout can never fail the
            // test.
            try {
                System.out.println("  " + mapper.writerWithDefaultPrettyPrinter().writeValueAsString(testbedForString));
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting Testbed " + testbed.getId() + " to JSON", e);
            }
        }

        //for now, simple validations

        assertThat(res, hasSize(linkedTestbedDataTestCollection.getAllTestbedsSize()));

        // Matching is by id rather than by position, so the order in which testbeds come back does
        // not matter at this level.
        for (TestbedBuilder resTestbedBuilder : res) {
            // A null builder becomes a null testbed, so the next assertion reports it instead of a
            // NullPointerException.
            Testbed resTestbed = resTestbedBuilder == null ? null : resTestbedBuilder.create();
            assertThat(resTestbed, is(notNullValue()));
            assertThat(resTestbed.getId(), is(notNullValue()));

            Testbed origTestbed = linkedTestbedDataTestCollection.getTestbedById(resTestbed.getId());
            assertThat(origTestbed, is(notNullValue()));

            testbedTestCollection.assertSameButIgnoreUri(resTestbed, origTestbed);

            // The organisation is compared only when one is expected. Otherwise the result must
            // have none either.
            if (origTestbed.getOrganisation() != null)
                organisationTestCollection.assertSame(resTestbed.getOrganisation(), origTestbed.getOrganisation(),
                        CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.IGNORE_URI);
            else
                assertThat(resTestbed.getOrganisation(), is(nullValue()));

            // Servers are compared pair by pair at the same index i, so the DAO must return them
            // in the order of the expected list. A shorter result list stops the test with an
            // IndexOutOfBoundsException rather than an assertion message.
            if (origTestbed.getServers() != null) {
                assertThat(resTestbed.getServers(), is(notNullValue()));
                for (int i = 0; i < origTestbed.getServers().size(); i++) {
                    Server origServer = origTestbed.getServers().get(i);
                    Server resServer = resTestbed.getServers().get(i);
                    assert origServer != null;
                    assertThat(resServer, is(notNullValue()));
                    // On a mismatch, both servers are dumped in full and the same AssertionError
                    // is rethrown, so the test still fails. The flushes keep the dump from
                    // interleaving with the error output.
                    try {
                        serverTestCollection.assertSameButIgnoreUri(resServer, origServer);
                    }catch(AssertionError e) {
                        System.err.flush();
                        System.out.println("\n\nCompared servers differ!\nExpected:\n"+origServer);
                        System.out.println("\n\nActual:\n"+resServer+"\n\n");
                        System.out.flush();
                        System.err.flush();
                        throw e;
                    }

                    // Services follow the same rule as servers: compared by index j when expected,
                    // and absent otherwise.
                    if (origServer.getServices() != null) {
                        assertThat(resServer.getServices(), is(notNullValue()));
                        for (int j = 0; j < origServer.getServices().size(); j++) {
                            Service origService = origServer.getServices().get(j);
                            Service resService = resServer.getServices().get(j);
                            assert origService != null;
                            assertThat(resService, is(notNullValue()));
                            serviceTestCollection.assertSameButIgnoreUri(resService, origService);
                        }
                    } else {
                        assertThat(resServer.getServices(), is(nullValue()));
                    } //end processing of services of server
                } //end for all servers of testbed
            } else {
                assertThat(resTestbed.getServers(), is(nullValue()));
            } //end processing of the list of servers of the testbed
        } //end for each resulting testbed
    }

}
