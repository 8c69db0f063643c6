/*
 * Integration tests that check TestInstanceDao against a PostgreSQL database prepared through a
 * Dropwizard test application. The class-level setup starts from an empty schema and builds one
 * data source, one JDBI instance and one on-demand DAO, which every test shares. Before each test
 * the database is refilled and fresh fixture collections are built, so each test compares DAO
 * results against known rows and expected objects. Teardown closes the DAO and the pool, then
 * resets the clock.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FrequencyTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestDefinitionsTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestInstancesTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestbedTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.UserTestCollection;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

/**
 * Test methods share static database state, and each test starts from a refilled database, so
 * tests may insert or update rows freely.
 */
public class TestInstanceDaoTest {
	/**
	 * Starts the application once for the whole class from the testing YAML file; its
	 * configuration and environment feed the data source built in setUp.
	 */
	@ClassRule
	public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");
	
	/**
	 * Manages the test schema: setUp drops and creates its tables, each test refills it, and
	 * tearDown closes it.
	 */
	private static FedmonTestPostgresDB testPostgresDB;
	
	private static DBI jdbi;
	private static ManagedDataSource dataSource;
	/**
	 * Shared by all tests; it is created on demand in setUp and released in tearDown.
	 */
	private static TestInstanceDao testInstanceDao;
	/**
	 * Taken in beforeEachMethod and released in afterEachMethod, so a refill and the test that
	 * follows cannot overlap another test using the same static DAO and tables.
	 */
	private static Lock lock = new ReentrantLock();
	
	/**
	 * Rebuilt before every test, so changes a test makes to fixture objects or builders do not
	 * leak into the next test.
	 */
	private TestInstancesTestCollection testInstancesTestCollection;
	private TestDefinitionsTestCollection testDefinitionsTestCollection;
	private FrequencyTestCollection frequencyTestCollection;
	private TestbedTestCollection testbedTestCollection;
	private UserTestCollection userTestCollection;
	
	@BeforeClass
	public static void setUp() throws Exception {
		// Installs a test time provider before any data is created; tearDown puts the clock back
		// with Clock.reset().
		Clock.set(new Clock.DefaultTestTimeProvider());

		testPostgresDB = new FedmonTestPostgresDB(RULE);
		// Dropping before creating gives an empty schema even if an earlier run left tables
		// behind.
		testPostgresDB.dropAllTables();
		testPostgresDB.createAllTables();

		FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
		Environment environment = RULE.getEnvironment();
		final DBIFactory factory = new DBIFactory();
		// The pool is built here and passed to the factory, which keeps a reference so tearDown
		// can stop it directly.
		dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
		jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
		// An on-demand DAO opens a handle for each call and releases it afterwards, so no
		// connection is held between tests.
		testInstanceDao = jdbi.onDemand(TestInstanceDao.class);
	}
	
	@AfterClass
	public static void tearDown() throws Exception {
		assert testPostgresDB != null;
		
		testPostgresDB.close();
		
		jdbi.close(testInstanceDao);
		// The lifecycle had already started when the pool was registered, so it is stopped here.
		dataSource.stop();
		// Clearing the static fields keeps later test classes in the same JVM from reaching a
		// closed pool or DAO.
		dataSource = null;
		jdbi = null;
		testInstanceDao = null;
		testPostgresDB = null;
		
		System.gc();

		// Done last, after the database objects are released, so nothing in this class runs with
		// the default clock.
		Clock.reset();
	}
	
	@Before
	public void beforeEachMethod() throws SQLException {
		// The lock is taken before the refill, so the reset and the test body run as one unit.
		lock.lock();
		
		assert testPostgresDB != null;
		// Restores the fixture rows, so inserts and updates made by earlier tests do not change
		// what later tests read.
		testPostgresDB.refillDB();
		
		testInstancesTestCollection = new TestInstancesTestCollection();
		testDefinitionsTestCollection = new TestDefinitionsTestCollection();
		frequencyTestCollection = new FrequencyTestCollection();
		testbedTestCollection = new TestbedTestCollection();
		userTestCollection = new UserTestCollection();
	}
	
	@After
	public void afterEachMethod() throws SQLException {
		lock.unlock();
	}

	
	@Test
	public void testFindByName1() throws Exception {
		// The six lookup tests follow one pattern: read fixture 0 to 5 by id and compare it with
		// the expected object, leaving out its URI.
		TestInstance expectedTestInstance = testInstancesTestCollection.getByIndex(0);
		TestInstance actualTestInstance = testInstanceDao.findById(expectedTestInstance.getId());
		testInstancesTestCollection.assertSameButIgnoreUri(actualTestInstance, expectedTestInstance);
	}
	
	@Test
	public void testFindByName2() throws Exception {
		TestInstance expectedTestInstance = testInstancesTestCollection.getByIndex(1);
		TestInstance actualTestInstance = testInstanceDao.findById(expectedTestInstance.getId());
		testInstancesTestCollection.assertSameButIgnoreUri(actualTestInstance, expectedTestInstance);
	}
	
	@Test
	public void testFindByName3() throws Exception {
		TestInstance expectedTestInstance = testInstancesTestCollection.getByIndex(2);
		TestInstance actualTestInstance = testInstanceDao.findById(expectedTestInstance.getId());
		testInstancesTestCollection.assertSameButIgnoreUri(actualTestInstance, expectedTestInstance);
	}
	
	@Test
	public void testFindByName4() throws Exception {
		TestInstance expectedTestInstance = testInstancesTestCollection.getByIndex(3);
		TestInstance actualTestInstance = testInstanceDao.findById(expectedTestInstance.getId());
		testInstancesTestCollection.assertSameButIgnoreUri(actualTestInstance, expectedTestInstance);
	}
	
	@Test
	public void testFindByName5() throws Exception {
		TestInstance expectedTestInstance = testInstancesTestCollection.getByIndex(4);
		TestInstance actualTestInstance = testInstanceDao.findById(expectedTestInstance.getId());
		testInstancesTestCollection.assertSameButIgnoreUri(actualTestInstance, expectedTestInstance);
	}
	
	@Test
	public void testFindByName6() throws Exception {
		TestInstance expectedTestInstance = testInstancesTestCollection.getByIndex(5);
		TestInstance actualTestInstance = testInstanceDao.findById(expectedTestInstance.getId());
		testInstancesTestCollection.assertSameButIgnoreUri(actualTestInstance, expectedTestInstance);
	}
	
	@Test
	public void testSearch1() throws Exception {
		// Only the first argument holds values, two of them; the other filters are null and the
		// boolean is false, so the result should hold every normal fixture.
		List<TestInstance> res = testInstanceDao.search(Arrays.asList("prod", "test"), null, null,  null, null, null, null, null, false, null, null, null, null);
		System.out.println("testSearch res = " + res);

		// Checking the size first catches extra or missing rows, which the per-row loop alone
		// would miss.
		assertThat(res, hasSize(testInstancesTestCollection.getAllNormalBuilders().size()));
		for (TestInstance resTestInstance : res) {
			assertThat(resTestInstance, is(notNullValue()));
			
			// Each result is matched to its fixture by id, so the test does not depend on the
			// order of the rows.
			TestInstance origTestInstance = testInstancesTestCollection.getById(resTestInstance.getId());
			assertThat(origTestInstance, is(notNullValue()));
			
			testInstancesTestCollection.assertSameButIgnoreUri(resTestInstance, origTestInstance);
		}
	}
	
	@Test
	public void testInsert() {
		TestDefinition testDefinitionA = testDefinitionsTestCollection.getByIndex(0);
		Frequency testFrequencyA = frequencyTestCollection.getByIndex(0);
		Testbed testbedA = testbedTestCollection.getByIndex(0);
		User userA = userTestCollection.getByIndex(0);
		
		// Built from the first fixture of each kind, so its server, user, definition and frequency
		// references point at rows that refillDB inserted.
		TestInstance newTestInstance = new TestInstanceBuilder()
				.setTestDefinition(testDefinitionA)
				.setTestVersion("test")
				.setEnabled(true)
				.setFrequency(testFrequencyA)
				.setName("New For Test")
				.setServerParameter(testbedA.getServers().get(0))
				.setUserParameter(userA)
				.addParameter("keyA", "valA")
				.addParameter("keyB", "valB")
				.create();
		
		// The DAO returns the generated id, which the expected object then takes on.
		Integer newId = testInstanceDao.insert(newTestInstance);
		
		assertThat(newId, is(notNullValue()));
		
		// The expected object is copied from the inserted one, so the two differ only by the id
		// and the URI set below.
		TestInstanceBuilder expectedNewTestInstanceBuilder = new TestInstanceBuilder(newTestInstance);
		expectedNewTestInstanceBuilder.setId(newId);
		
		// Gives the expected builder the URI that the service would derive from its id under a
		// fixed local base address.
		RULE.getConfiguration().getJsonLdObjectsMetaData().makeUriTool("http://localhost:9000").setBuilderUri( expectedNewTestInstanceBuilder, true);
		
		TestInstance expectedNewTestInstance = expectedNewTestInstanceBuilder.create();


		TestInstance actualNewTestInstance = testInstanceDao.findById(newId);
		System.out.println("Lookup inserted testInstance (" + newId + ") result: " + actualNewTestInstance);
		assertThat(actualNewTestInstance, is(notNullValue()));
		assertThat(actualNewTestInstance.getId(), is(equalTo(newId)));
		// Comparing against a fresh read checks that every field, including both added parameters,
		// made the round trip through the database.
		testInstancesTestCollection.assertSameAndExpectActualHasUri(expectedNewTestInstance, actualNewTestInstance, false);
	}
	
	@Test
	public void testUpdate() {
		Frequency frequency2 = frequencyTestCollection.getByIndex(1);
		// Reduced to its id only, so the update has to store the definition reference by id; the
		// assertion further down checks that id.
		TestDefinition getVersionTestDefinition = new TestDefinitionBuilder(testDefinitionsTestCollection.getById("anyGetVersion")).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
		User failUser = userTestCollection.getById("fail-b");
		assert failUser != null;


		TestInstance origTestInstance = testInstancesTestCollection.getByIndex(0);

		TestInstanceBuilder updatedTestInstanceBuilder = new TestInstanceBuilder(origTestInstance);
		// Every field is changed, so a column left out of the update statement would show up as a
		// mismatch.
		updatedTestInstanceBuilder.setEnabled(!origTestInstance.getEnabled());
		updatedTestInstanceBuilder.setName(origTestInstance.getName() + "updated");
		updatedTestInstanceBuilder.setTestVersion(origTestInstance.getTestVersion() + "up");
		updatedTestInstanceBuilder.setFrequency(frequency2);
		updatedTestInstanceBuilder.setTestDefinition(getVersionTestDefinition);
		updatedTestInstanceBuilder.setServerParameter(testbedTestCollection.getById("B").getServers().get(0));
		updatedTestInstanceBuilder.setUserParameter(failUser);

		// The map is copied before it is edited, so the original fixture stays unchanged. Removing
		// use_proxy and adding updateTest checks that parameters are both deleted and added.
		Map<String,Object> parameters = new HashMap<>(origTestInstance.getParametersExceptServerAndUser());
		parameters.remove("use_proxy");
		parameters.put("updateTest", "success");
		updatedTestInstanceBuilder.setParametersExceptServerAndUser(parameters);

		TestInstance expectedUpdatedTestInstance = updatedTestInstanceBuilder.create();

		// These Java asserts check the expected object before the update, but they run only when
		// assertions are enabled.
		assert expectedUpdatedTestInstance.getTestDefinitionId().equals(getVersionTestDefinition.getId()): "expectedUpdatedTestInstance.getTestDefinitionId()="+expectedUpdatedTestInstance.getTestDefinitionId()+"";
		assert expectedUpdatedTestInstance.getUserIdParameter() != null;
		assert expectedUpdatedTestInstance.getServerIdParameter() != null;

		testInstanceDao.update(expectedUpdatedTestInstance);

		// The update keeps the id, so the row is read back under the original fixture's id.
		TestInstance actualTestInstance = testInstanceDao.findById(origTestInstance.getId());

		// assert all
		try {
			testInstancesTestCollection.assertSameButIgnoreUri(actualTestInstance, expectedUpdatedTestInstance);
		} catch (AssertionError e) {
			// compare the string forms first, to get a readable difference
			assertThat("" + actualTestInstance, is(equalTo("" + expectedUpdatedTestInstance)));
			// The string comparison fails with a readable difference. If the two strings match,
			// the original assertion error is thrown again, so the test still fails.
			throw e;
		}

	}
}
