/*
 * Checks ServerDao against a real PostgreSQL schema that is dropped, recreated and refilled with
 * fixture rows before the tests. The class-wide setup fixes the clock to a test time provider,
 * builds a data source and a JDBI instance from the running Dropwizard app, and binds an on-demand
 * ServerDao shared by all tests. Each test first refills the database and rebuilds the fixture
 * collections, then looks servers up by id or inserts a new one and compares the result with the
 * expected fixture. A static lock makes the test methods run one at a time.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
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

public class ServerDaoTest {

	/**
	 * Starts the application from the TESTING config; as a class rule it is running before setUp,
	 * so setUp can read its configuration and environment.
	 */
	@ClassRule
	public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
			new DropwizardAppRule<>(
					FedmonWebApiServiceApplication.class,
					"../fedmon-webapi-service-TESTING.yml");

	private static FedmonTestPostgresDB testPostgresDB;

	private static DBI jdbi ;
	private static ManagedDataSource dataSource;
	/**
	 * On-demand JDBI proxy: each DAO call opens and releases its own handle, so no handle is held
	 * between tests.
	 */
	private static ServerDao serverDao;

	/**
	 * Locked in beforeEachMethod and released in afterEachMethod, so tests sharing the static DAO
	 * and database never overlap.
	 */
	private static Lock lock = new ReentrantLock();

	/**
	 * Kept in a field so each test can reset its offset; the same instance is installed in Clock.
	 */
	private static Clock.DefaultTestTimeProvider timeProvider ;

	/**
	 * These fixture collections are rebuilt before every test, so changes one test makes to a
	 * builder do not leak into the next.
	 */
	private TestbedTestCollection testbedTestCollection ;
	private ServerTestCollection serverTestCollection ;
	private LinkedTestbedDataTestCollection linkedTestbedDataTestCollection ;
	private TestInstancesTestCollection testInstances;

	@BeforeClass
	public static void setUp() throws Exception {
		// The provider is installed and then locked before anything else, so all code later in the
		// class reads the test clock.
		timeProvider = new Clock.DefaultTestTimeProvider();
		Clock.set(timeProvider);
		Clock.lockProvider();

		testPostgresDB = new FedmonTestPostgresDB(RULE);
		// Dropping before creating gives every run the same schema, whatever an earlier run left
		// behind.
		testPostgresDB.dropAllTables();
		testPostgresDB.createAllTables();

		final FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
		final Environment environment = RULE.getEnvironment();

		final DBIFactory factory = new DBIFactory();

		// The data source is built here and handed to the factory rather than built inside it, so
		// tearDown holds a reference it can stop.
		dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
		jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
		serverDao = jdbi.onDemand(ServerDao.class);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Only checked when assertions are enabled with -ea.
		assert testPostgresDB != null;

		testPostgresDB.close();
		jdbi.close(serverDao);
		// The lifecycle had already started when the pool was registered, so it is stopped here.
		dataSource.stop();
		// Clearing the statics lets the pool and DAO be collected before the next test class
		// starts.
		dataSource = null;
		jdbi = null;
		serverDao = null;
		testPostgresDB = null;

		System.gc();

		// Puts back the clock that was replaced in setUp.
		Clock.reset();
	}

	@Before
	public void beforeEachMethod() throws SQLException {
		lock.lock();
		assert testPostgresDB != null;
		// Reloads the fixture rows, so a row added by testInsert is gone before the next test.
		testPostgresDB.refillDB();

		// A test that shifts the clock leaves an offset behind; resetting it to 0 makes every test
		// start at the same "now".
		timeProvider.setNowOffsetMinutes(0);

		serverTestCollection = new ServerTestCollection() ;

		// Index i here and in serverTestCollection must name the same server, because the tests
		// use one index for both.
		linkedTestbedDataTestCollection = new LinkedTestbedDataTestCollection(
				false, -1, null
		);

		testbedTestCollection = new TestbedTestCollection() ;

		testInstances = new TestInstancesTestCollection() ;
	}

	@After
	public void afterEachMethod() throws SQLException {
		lock.unlock();
	}

	@Test
	public void testFindById1() throws Exception {
		// Index 0 picks the same server from both collections; findById is expected to return its
		// testbed minimized to an id only.
		final int index = 0 ;
		ServerBuilder expectedServer = serverTestCollection.getBuilderByIndex(index) ;

		// when looking up the Server, we expect the Testbed to be ONLY a link/ID
		expectedServer.setTestbed(TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY,
				linkedTestbedDataTestCollection.getServerByIndex(index).getTestbed()));

		Integer id = expectedServer.getId();
		Server actualServer = serverDao.findById(id);

		assertThat("Did not find server "+id, actualServer, is(notNullValue()));

		// URIs are left out of the comparison because the fixture builders set none.
		serverTestCollection.assertSameButIgnoreUri(actualServer, expectedServer.create());
	}

	@Test
	public void testFindWithServiceById1() throws Exception {
		final int index = 0 ;

		// The linked collection holds the server with its full testbed and services, which is what
		// findWithServicesById should return.
		Server expectedServer = linkedTestbedDataTestCollection.getServerByIndex(index) ;

		Integer id = expectedServer.getId();
		Server actualServer = serverDao.findWithServicesById(id);

		assertThat("Did not find server " + id, actualServer, is(notNullValue()));

		serverTestCollection.assertSameButIgnoreUri(actualServer, expectedServer);
	}

	@Test
	public void testFindById2() throws Exception {
		final int index = 1 ;
		ServerBuilder expectedServer = serverTestCollection.getBuilderByIndex(index) ;

		// when looking up the Server, we expect the Testbed to be ONLY a link/ID
		expectedServer.setTestbed(TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY,
				linkedTestbedDataTestCollection.getServerByIndex(index).getTestbed()));

		Integer id = expectedServer.getId();
		Server actualServer = serverDao.findById(id);

		assertThat("Did not find server "+id, actualServer, is(notNullValue()));

		serverTestCollection.assertSameButIgnoreUri(actualServer, expectedServer.create());
	}

	@Test
	public void testFindWithServiceById2() throws Exception {
		final int index = 1 ;

		Server expectedServer = linkedTestbedDataTestCollection.getServerByIndex(index) ;

		Integer id = expectedServer.getId();
		Server actualServer = serverDao.findWithServicesById(id);

		assertThat("Did not find server " + id, actualServer, is(notNullValue()));

		serverTestCollection.assertSameButIgnoreUri(actualServer, expectedServer);
	}

	@Test
	public void testFindById3() throws Exception {
		final int index = 2 ;
		ServerBuilder expectedServer = serverTestCollection.getBuilderByIndex(index) ;

		// when looking up the Server, we expect the Testbed to be ONLY a link/ID
		expectedServer.setTestbed(TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY,
				linkedTestbedDataTestCollection.getServerByIndex(index).getTestbed()));

		Integer id = expectedServer.getId();
		Server actualServer = serverDao.findById(id);

		assertThat("Did not find server "+id, actualServer, is(notNullValue()));

		serverTestCollection.assertSameButIgnoreUri(actualServer, expectedServer.create());
	}

	@Test
	public void testFindWithServiceById3() throws Exception {
		final int index = 2 ;

		Server expectedServer = linkedTestbedDataTestCollection.getServerByIndex(index) ;

		Integer id = expectedServer.getId();
		Server actualServer = serverDao.findWithServicesById(id);

		assertThat("Did not find server " + id, actualServer, is(notNullValue()));

		serverTestCollection.assertSameButIgnoreUri(actualServer, expectedServer);
	}


	@Test
	public void testInsert() throws Exception {
		// The first fixture testbed must already exist in the refilled database, since the new
		// server refers to it.
		Testbed testbedA = testbedTestCollection.getByIndex(0) ;
		Server newServer = new ServerBuilder()
				.setTestbed(testbedA)
				.setAllowedCertificateAlias("certAliasNew")
				.setCertificateChain("NewChain")
				.setBaseUrl("http://new.example.com/")
				.setUrnTld("new.example.com")
				.setFlags(Arrays.asList(
						"workaroundMustReconnectEachCall",
						"featureStitching"
				))
				.setLocation(new Location(
						"BE",
						0.2,
						0.3,
						"no address"
				))
				.setName("New Server for test")
				.setServerType("new")
				.setDefaultScs(null)
				.setDefaultUserAuth(null)
				.setScs(null)
				.setUserAuth(null)
				.create();

		// No id is set on newServer, so the value returned here is the id the insert created.
		Integer newId = serverDao.insert(newServer);

		assertThat(newId, is(notNullValue()));

		// also test if the new server can be fetched again with findById (and thus is really stored ok)

		ServerBuilder expectedNewServerBuilder = new ServerBuilder(newServer) ;
		// Copies the inserted server and adds the generated id, so the expected value matches what
		// a lookup returns.
		expectedNewServerBuilder.setId(newId);

		// set uri of the expected server
		RULE.getConfiguration().getJsonLdObjectsMetaData()
				.makeUriTool("http://localhost:9000").setBuilderUri(expectedNewServerBuilder, true);

		Server expectedNewServer = expectedNewServerBuilder.create() ;

		// now fetch created server...
		Server actualNewServer = serverDao.findById(newId);

		// Prints the fetched server to the console for debugging.
		System.out.println("Lookup inserted server ("+newId+") result: "+ actualNewServer);

		assertThat(actualNewServer, is(notNullValue()));

		// The final comparison is told that the actual server must carry a URI, which an insert
		// followed by findById should produce.
		assertThat(actualNewServer.getId(), is(equalTo(newId)));

		// new server must have a uri
		serverTestCollection.assertSameAndExpectActualHasUri(
				expectedNewServer,
				actualNewServer, true);
	}

}
