/*
 * Integration tests for GuiConfigSetDao, built as a JDBI on-demand SQL object over the PostgreSQL
 * schema of the Dropwizard test application. Class-level setup rebuilds the tables and creates the
 * pool and DBI once; each test then takes the shared lock, has the database refilled and compares
 * DAO results with GuiConfigSetTestCollection while ignoring URIs.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.GuiConfigSetTestCollection;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

public class GuiConfigSetDaoTest {
	
	@ClassRule
	public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>(
			(Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml" );
	
	private static FedmonTestPostgresDB testPostgresDB;
	private static DBI jdbi;
	private static ManagedDataSource dataSource;
	private static GuiConfigSetDao guiConfigSetDao;
	
	private static Lock lock = new ReentrantLock();
	
	private GuiConfigSetTestCollection guiConfigSetTestCollection;
	
	
	@BeforeClass
	public static void setUp() throws Exception {
		Clock.set(new Clock.DefaultTestTimeProvider());
		testPostgresDB = new FedmonTestPostgresDB(RULE);
		testPostgresDB.dropAllTables();
		testPostgresDB.createAllTables();
		
		FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
		Environment environment = RULE.getEnvironment();
		
		final DBIFactory factory = new DBIFactory();
		dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
		jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
		// An on-demand DAO gets a handle from the pool for each call and gives it back afterwards,
		// so no handle stays open between tests.
		guiConfigSetDao = jdbi.onDemand(GuiConfigSetDao.class);
	}
	
	@AfterClass
	public static void tearDown() throws Exception {
		assert (testPostgresDB != null);
		testPostgresDB.close();
		// Closes the on-demand DAO through the DBI before the pool it draws from is stopped.
		jdbi.close(guiConfigSetDao);
		// The lifecycle had already started when the pool was registered, so it is stopped here.
		dataSource.stop();
		dataSource = null;
		jdbi = null;
		guiConfigSetDao = null;
		testPostgresDB=null;
		System.gc();
		
		Clock.reset();
	}
	
	@Before
	public void beforeEachMethod() throws SQLException {
		lock.lock();
		assert (testPostgresDB != null);
		// Every test starts from the rows the test collection describes, whatever earlier tests
		// did.
		testPostgresDB.refillDB();
		
		guiConfigSetTestCollection = new GuiConfigSetTestCollection();
	}
	
	@After
	public void afterEachMethod() throws SQLException {
		// Runs even when the test or the refill fails, so the lock is never left held for the next
		// test.
		lock.unlock();
	}
	
	@Test
	public void testFindById1() throws Exception {
		GuiConfigSet expectedGuiConfigSet = guiConfigSetTestCollection.getByIndex(0);
		GuiConfigSet actualGuiConfigSet = guiConfigSetDao.findById(expectedGuiConfigSet.getId());
		
		guiConfigSetTestCollection.assertSameButIgnoreUri(actualGuiConfigSet, expectedGuiConfigSet);
	}
	
	@Test
	public void testFindById2() throws Exception {
		GuiConfigSet expectedGuiConfigSet = guiConfigSetTestCollection.getByIndex(1);
		GuiConfigSet actualGuiConfigSet = guiConfigSetDao.findById(expectedGuiConfigSet.getId());
		
		guiConfigSetTestCollection.assertSameButIgnoreUri(actualGuiConfigSet, expectedGuiConfigSet);
	}
	
	@Test
	public void testFindAll() throws Exception {
		
		List<GuiConfigSet> res = guiConfigSetDao.findAll();
		
		System.out.println("testFindAll res = " + res);
		
		//check
		assertThat(res, hasSize(guiConfigSetTestCollection.getSize()));
		
		for(GuiConfigSet resGuiConfigSet: res) {
			assertThat(resGuiConfigSet, is(notNullValue()));
			
			// A null here means the DAO returned an id the collection does not hold.
			GuiConfigSet origGuiConfigSet = guiConfigSetTestCollection.getById(resGuiConfigSet.getId());
			assertThat(origGuiConfigSet, is(notNullValue()));
			
			guiConfigSetTestCollection.assertSameButIgnoreUri(resGuiConfigSet, origGuiConfigSet);
		}
	}
	
}
