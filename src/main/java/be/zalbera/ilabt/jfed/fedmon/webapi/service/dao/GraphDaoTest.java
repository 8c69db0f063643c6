/*
 * Integration tests for GraphDao against the PostgreSQL database of the Dropwizard test
 * application, configured by its testing YAML. Once per class, setUp rebuilds all tables and wires
 * a pooled data source and a DBI into one GraphDao that every test shares, and tearDown releases
 * them. Before each test the lock is taken and the database is refilled, so every test starts from
 * the rows GraphTestCollection describes and no upsert or image change carries over. Results are
 * checked against the collection through assertSameButIgnoreUri or byte array equality.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GraphBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.GraphTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestClock;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

public class GraphDaoTest {
	
	/**
	 * Starts the application once for the whole class; its configuration and environment supply
	 * the data source settings and metrics registry used in setUp.
	 */
	@ClassRule
	public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>( 
			(Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml" );
	
	private static FedmonTestPostgresDB testPostgresDB;
	private static DBI jdbi;
	private static ManagedDataSource dataSource;
	private static GraphDao graphDao;
	
	private static Lock lock = new ReentrantLock();
	
	private GraphTestCollection graphTestCollection;
	
	
	@BeforeClass
	public static void setUp() throws Exception {
		// Set before the database helper is built or filled, and undone by Clock.reset at the end
		// of tearDown.
		Clock.set(new Clock.DefaultTestTimeProvider());
		testPostgresDB = new FedmonTestPostgresDB(RULE);
		// Dropping before creating gives a fresh schema even if an earlier run left tables behind.
		testPostgresDB.dropAllTables();
		testPostgresDB.createAllTables();
		
		FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
		Environment environment = RULE.getEnvironment();
		
		final DBIFactory factory = new DBIFactory();
		// The pool is built here by hand rather than taken from the running application, so
		// tearDown stops it itself.
		dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
		jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
		// One DAO serves all tests; tearDown closes it before the pool it uses is stopped.
		graphDao = new GraphDao(jdbi);
	}
	
	@AfterClass
	public static void tearDown() throws Exception {
		assert (testPostgresDB != null);
		testPostgresDB.close();
		graphDao.close();
		// The lifecycle had already started when the pool was registered, so it is stopped here.
		dataSource.stop();
		dataSource = null;
		jdbi = null;
		graphDao = null;
		testPostgresDB=null;
		System.gc();
		
		Clock.reset();
	}
	
	@Before
	public void beforeEachMethod() throws SQLException {
		lock.lock();
		assert (testPostgresDB != null);
		// Refilling here undoes rows that earlier tests inserted or changed, such as the
		// instance-11 graph written by testUpsertUpdateFields, which testGetByTestInstanceIdNone
		// expects not to exist.
		testPostgresDB.refillDB();
		
		graphTestCollection = new GraphTestCollection();
	}
	
	@After
	public void afterEachMethod() throws SQLException {
		// JUnit runs this even when the test or the refill fails, so the lock is never left held;
		// ReentrantLock must be unlocked by the thread that locked it.
		lock.unlock();
	}
	
	@Test
	public void testGetById0() throws Exception {
		Graph expectedGraph = graphTestCollection.getByIndex(0);
		Graph actualGraph = graphDao.getById(expectedGraph.getId());
		
		graphTestCollection.assertSameButIgnoreUri(actualGraph, expectedGraph);
	}
	
	@Test
	public void testGetById1() throws Exception {
		Graph expectedGraph = graphTestCollection.getByIndex(1);
		Graph actualGraph = graphDao.getById(expectedGraph.getId());
		
		graphTestCollection.assertSameButIgnoreUri(actualGraph, expectedGraph);
	}
	
	@Test
	public void testGetByTestInstanceId1() throws Exception {
		Graph expectedGraph = graphTestCollection.getByIndex(0);
		
		assert(expectedGraph.getTestInstanceId() != null); // else test is wrong
		List<Graph> actualGraphs = graphDao.getByTestInstanceId(expectedGraph.getTestInstanceId());
		
		//check
		assertThat(actualGraphs, hasSize(1));
		// hasSize(1) means the refilled data holds exactly one graph with index 0's test instance
		// id.
		graphTestCollection.assertSameButIgnoreUri(actualGraphs.get(0), expectedGraph);
	}
	
	@Test
	public void testGetByTestInstanceIdNone() throws Exception {
		// 11 is taken to match no graph in the refilled data, so the DAO must give an empty list,
		// not null.
		List<Graph> actualGraphs = graphDao.getByTestInstanceId(11);
		
		//check
		assertThat(actualGraphs, hasSize(0));
	}
	
	@Test
	public void testGetByTestInstanceId2() throws Exception {
		Graph expectedGraph1 = graphTestCollection.getByIndex(0);
		assert(expectedGraph1.getTestInstanceId() != null); // else test is wrong
		
		GraphBuilder expectedGraph2Builder = graphTestCollection.getGraphToInsert();
		expectedGraph2Builder.setTestInstanceId(expectedGraph1.getTestInstanceId());
		// The id joins instance id, graph definition id, subtype and period string with dashes:
		// instance 5, "ping", "a" and "1day" give "5-ping-a-1day".
		expectedGraph2Builder.setId(expectedGraph1.getTestInstanceId() + "-" + expectedGraph2Builder.getGraphDefinitionId() +
				"-" + expectedGraph2Builder.getSubType() + "-" + expectedGraph2Builder.getPeriodString());
		Graph expectedGraph2 = expectedGraph2Builder.create();
		
		// Inserts a second graph under index 0's test instance id, so the query below must return
		// both rows.
		graphDao.upsertFields(expectedGraph2);
		
		List<Graph> actualGraphs = graphDao.getByTestInstanceId(expectedGraph1.getTestInstanceId());
		
		//check
		assertThat(actualGraphs, hasSize(2));
		
		// No result order is assumed; each flag records that one expected id was found and
		// compared.
		boolean sawOne = false;
		boolean sawTwo = false;
		for(Graph actualGraph: actualGraphs) {
			if(actualGraph.getId().equals(expectedGraph1.getId())) {
				graphTestCollection.assertSameButIgnoreUri(actualGraph, expectedGraph1);
				sawOne = true;
			}
			if(actualGraph.getId().equals(expectedGraph2.getId())) {
				graphTestCollection.assertSameButIgnoreUri(actualGraph, expectedGraph2);
				sawTwo = true;
			}
		}
		
		assertThat(sawOne, is(true));
		assertThat(sawTwo, is(true));
	}
	
	@Test
	public void testGetImageDataById0() throws Exception {
		Graph expectedGraph = graphTestCollection.getByIndex(0);
		byte[] actualImageData = graphDao.getImageDataById(expectedGraph.getId());
		byte [] expectedImageData = graphTestCollection.getImageDataByIndex(0);
		assertThat(actualImageData, is(equalTo(expectedImageData)));
	}
	
	@Test
	public void testGetImageDataById1() throws Exception {
		Graph expectedGraph = graphTestCollection.getByIndex(1);
		byte[] actualImageData = graphDao.getImageDataById(expectedGraph.getId());
		byte [] expectedImageData = graphTestCollection.getImageDataByIndex(1);
		// The DAO turns this missing image into an empty array, while an unknown id gives null
		// (testGetImageDataByIdX); so null means no such graph, not no image.
		assert(expectedImageData == null); // format of test
		
		expectedImageData = new byte[0];
		assertThat(actualImageData, is(equalTo(expectedImageData)));
		assertThat(actualImageData, is(notNullValue()));
	}
	
	@Test
	public void testGetImageDataByIdX() throws Exception {
		byte[] actualImageData = graphDao.getImageDataById("nonexisting");
		assertThat(actualImageData, is(nullValue()));
	}
	
	@Test
	public void testUpdateImageDataById0a() throws Exception {
		Graph expectedGraph = graphTestCollection.getByIndex(0);
		// A null stream clears the stored image; reading it back must still give an empty array.
		graphDao.updateImageData(expectedGraph.getId(), null);
		byte[] actualImageData = graphDao.getImageDataById(expectedGraph.getId());
		assertThat(actualImageData, is(notNullValue()));
		assertThat(actualImageData, is(equalTo(new byte[0]))); //null in db should return empty byte array
	}
	
	@Test
	public void testUpdateImageDataById0b() throws Exception {
		Graph expectedGraph = graphTestCollection.getByIndex(0);
		byte [] expectedImageData = new byte[]{7, 8, 9, 10, 11};
		InputStream is = new ByteArrayInputStream(expectedImageData);
		graphDao.updateImageData(expectedGraph.getId(), is);
		byte[] actualImageData = graphDao.getImageDataById(expectedGraph.getId());
		assertThat(actualImageData, is(equalTo(expectedImageData)));
	}
	
	@Test
	public void testUpdateImageDataById1a() throws Exception {
		Graph expectedGraph = graphTestCollection.getByIndex(1);
		graphDao.updateImageData(expectedGraph.getId(), null);
		byte[] actualImageData = graphDao.getImageDataById(expectedGraph.getId());
		assertThat(actualImageData, is(notNullValue()));
		assertThat(actualImageData, is(equalTo(new byte[0]))); //null in db should return empty byte array
	}
	
	@Test
	public void testUpdateImageDataById1b() throws Exception {
		Graph expectedGraph = graphTestCollection.getByIndex(1);
		byte [] expectedImageData = new byte[]{4, 5, 6, 7};
		InputStream is = new ByteArrayInputStream(expectedImageData);
		graphDao.updateImageData(expectedGraph.getId(), is);
		byte[] actualImageData = graphDao.getImageDataById(expectedGraph.getId());
		assertThat(actualImageData, is(equalTo(expectedImageData)));
	}
	
	
	@Test
	public void testUpsertInsert() throws Exception {
		Graph newGraph = graphTestCollection.getGraphToInsert().create();
		
		// upsertFields reports 1 changed row both for this insert and for the update of an
		// existing id in testUpsertUpdateFields.
		int rowsChanged = graphDao.upsertFields(newGraph);
		assertThat(rowsChanged, is(equalTo(1)));
		
		Graph expectedGraph = newGraph;
		
		Graph actualGraph = graphDao.getById(newGraph.getId());
		
		graphTestCollection.assertSameButIgnoreUri(actualGraph, expectedGraph);
	}
	
	
	@Test
	public void testUpsertUpdateFields() throws Exception {
		Graph origGraph = graphTestCollection.getByIndex(0);
		
		// The copy keeps the original id; the setters below change the other fields but not the
		// id, so the upsert updates the existing row.
		GraphBuilder updatedGraphBuilder = new GraphBuilder(origGraph);
		updatedGraphBuilder.setGraphDefinitionId("testU");
		updatedGraphBuilder.setSubType("tU");
		updatedGraphBuilder.setPeriodString("2day");
		// 60*60*24*2 = 172800 seconds, the length the "2day" period string names.
		updatedGraphBuilder.setPeriodInSeconds(60L*60L*24L*2L);
		updatedGraphBuilder.setDescription("Test 2 Day Graph");
		updatedGraphBuilder.setTestInstanceId(11);
		updatedGraphBuilder.setTestDefinitionId("anyGetVersion");
		// Offsets are in minutes: 60*24*72 = 103680 is 72 days, 74 days is 106560, and the expiry
		// falls 10 minutes after the end time.
		updatedGraphBuilder.setGraphStartTime(TestClock.get().getOffsetMinutes(60L*24L*72L));
		updatedGraphBuilder.setGraphEndTime(TestClock.get().getOffsetMinutes(60L*24L*74L));
		updatedGraphBuilder.setExpire(TestClock.get().getOffsetMinutes(60L*24L*74L + 10L));
		Graph updatedGraph = updatedGraphBuilder.create();
		
		//double-check (this also tests getId function)
		assertThat(updatedGraph.getId(), is(equalTo(origGraph.getId())));
		
		int rowsChanged = graphDao.upsertFields(updatedGraph);
		assertThat(rowsChanged, is(equalTo(1)));
		
		Graph expectedGraph = updatedGraph;
		Graph actualGraph = graphDao.getById(origGraph.getId());
		
		graphTestCollection.assertSameButIgnoreUri(actualGraph, expectedGraph);
	}
	
}
