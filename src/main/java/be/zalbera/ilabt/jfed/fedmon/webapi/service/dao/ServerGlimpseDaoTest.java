/*
 * Runs ServerGlimpseDao against a real PostgreSQL database that a Dropwizard application rule
 * configures from a test YAML file, and compares what it reads back with the fixture data in
 * ServerGlimpseTestCollection. The class-level setup switches the clock to a test time provider,
 * drops and recreates the tables and builds one on-demand DAO that every test shares; the
 * class-level teardown closes it all and restores the clock. Before each test a static lock is
 * taken and the database is refilled, so each test starts from the same stored rows and a fresh
 * fixture collection. The read tests check lookup by server id and the full listing. The upsert
 * tests write a partial glimpse from createExtra and check that only the flagged parts are
 * inserted or replaced.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.GuiConfigSetTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ServerGlimpseTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.UserInfoTestCollection;
import be.zalbera.ilabt.util.jsonld.UriTool;
import be.zalbera.ilabt.util.jsonld.test.CommonTest.ComparePrecision;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static org.hamcrest.MatcherAssert.assertThat;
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

public class ServerGlimpseDaoTest {
	@ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<FedmonWebApiServiceConfiguration>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");
    
    /**
     * Static state built once in setUp, shared by every test and nulled again in tearDown.
     */
    private static FedmonTestPostgresDB testPostgresDB;
    private static DBI jdbi;
    private static ManagedDataSource dataSource;
    private static ServerGlimpseDao serverGlimpseDao;

    /**
     * Static so that all test instances of this class share one lock. beforeEachMethod takes it
     * and afterEachMethod releases it, so refilling the database and running a test body are never
     * interleaved between threads.
     */
    private static Lock lock = new ReentrantLock();

    private UserInfoTestCollection userInfoTestCollection;
    private GuiConfigSetTestCollection guiConfigSetTestCollection;
    /**
     * Replaced in beforeEachMethod, so each test works on its own instance whatever earlier tests
     * did with theirs.
     */
    private ServerGlimpseTestCollection serverGlimpseTestCollection;

    @BeforeClass
    public static void setUp() throws Exception {
    	// Set before anything touches the database, so code that reads Clock during setup and the
    	// tests gets the test time provider rather than the system time until tearDown resets it.
    	Clock.set(new Clock.DefaultTestTimeProvider());
        
        // Dropping first and then creating gives an empty schema no matter what an earlier run
        // left behind; the rows themselves come from refillDB before each test.
        testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();

        final FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        final Environment environment = RULE.getEnvironment();

        final DBIFactory factory = new DBIFactory();
        // The pool is built separately and kept in a field because tearDown has to stop it; the
        // DBI built on the next line wraps this same pool.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
        
        // A JDBI v2 on-demand object opens a handle for each call and releases it afterwards, so
        // the one DAO can be reused by every test without holding a connection open.
        serverGlimpseDao = jdbi.onDemand(ServerGlimpseDao.class);

        // Java assert statements only run when the JVM is started with assertions enabled; without
        // that, this and the later asserts are skipped.
        assert serverGlimpseDao != null;
    }

    @AfterClass
    public static void tearDown() throws Exception {
        assert testPostgresDB!=null;
        // Closes the test database helper first; the DAO and pool are released after it.
        testPostgresDB.close();
        
        // Releases whatever the on-demand DAO still holds before its pool is stopped below.
        jdbi.close(serverGlimpseDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        dataSource = null;
        
        // Clearing the statics lets these objects be collected once this class has finished;
        // System.gc below is only a request to the JVM.
        jdbi = null;
        serverGlimpseDao = null;
        testPostgresDB = null;
        
        System.gc();
        
    	// Restored last so the test time provider stays in place for everything torn down above.
    	Clock.reset();
    }

    @Before
    public void beforeEachMethod() throws SQLException{
        // The lock is taken before the refill, so the refill and the test body both run while
        // holding it. JUnit 4 runs @After methods even when a test fails, so afterEachMethod
        // always releases it.
        lock.lock();
        assert testPostgresDB!=null;
        // The read tests expect the stored rows to match ServerGlimpseTestCollection, for example
        // server id 99 to equal fixture index 0, so every test starts from that state even if an
        // earlier test upserted or deleted rows.
        testPostgresDB.refillDB();
        assert serverGlimpseDao != null;
        
        serverGlimpseTestCollection = new ServerGlimpseTestCollection();
    }
    @After
    public void afterEachMethod() throws SQLException{
        lock.unlock();
    }

    @Test
    public void testTestCollection() throws Exception{
        // Builds a URI tool from the configuration's JSON-LD metadata using a local base, so the
        // fixture entry can be given URIs without the running HTTP service.
        UriTool uriTool = RULE.<FedmonWebApiServiceConfiguration>getConfiguration().getJsonLdObjectsMetaData().makeUriTool("http://localhost:9000");
        // Only fixture entry 0 receives URIs here; the URI checks below would not hold for the
        // entry without this call.
        serverGlimpseTestCollection.setUri(0, uriTool);
        ServerGlimpse sg = serverGlimpseTestCollection.getByIndex(0);

        // Checks each level of the nested structure (part, then its result or id, then the id or
        // URI), so a failure shows how deep the fixture is incomplete.
        assertThat(sg.getAdvertisementInfo(), is(notNullValue()));
        assertThat(sg.getHealthInfo(), is(notNullValue()));
        assertThat(sg.getServer(), is(notNullValue()));

        assertThat(sg.getAdvertisementInfo().getResult(), is(notNullValue()));
        assertThat(sg.getHealthInfo().getResult(), is(notNullValue()));
        assertThat(sg.getServer().getId(), is(notNullValue()));

        assertThat(sg.getAdvertisementInfo().getResult().getId(), is(notNullValue()));
        assertThat(sg.getHealthInfo().getResult().getId(), is(notNullValue()));
        assertThat(sg.getServer().getUri(), is(notNullValue()));

        assertThat(sg.getAdvertisementInfo().getResult().getUri(), is(notNullValue()));
        assertThat(sg.getHealthInfo().getResult().getUri(), is(notNullValue()));

    }
    
    @Test
    public void testGet0() throws Exception {
        assert serverGlimpseDao != null;
    	// Server id 99 is expected to hold fixture index 0. getServerGlimpse returns a builder,
    	// and create() turns it into a glimpse; if no row existed the builder would be null (as
    	// testUpsertInsert4 expects) and create() would throw a NullPointerException.
    	final ServerGlimpse actual = serverGlimpseDao.getServerGlimpse(99).create();
    	final ServerGlimpse expected = serverGlimpseTestCollection.getByIndex(0);
        System.out.println("testGetConfig 0 res = "+actual);

    	assertThat(actual, is(notNullValue()));
    	// IGNORE_URI is passed for both precision arguments, so URIs are left out and only the
    	// stored values are compared.
    	serverGlimpseTestCollection.assertSame(actual, expected, ComparePrecision.IGNORE_URI, ComparePrecision.IGNORE_URI);
    }
    
    @Test
    public void testGet1() throws Exception {
        assert serverGlimpseDao != null;
    	// Server id 100 is expected to hold fixture index 1, the second entry after 99 in
    	// testGet0.
    	final ServerGlimpse actual = serverGlimpseDao.getServerGlimpse(100).create();
    	final ServerGlimpse expected = serverGlimpseTestCollection.getByIndex(1);
    	System.out.println("testGetConfig 1 res = "+actual);

    	assertThat(actual, is(notNullValue()));
    	serverGlimpseTestCollection.assertSame(actual, expected, ComparePrecision.IGNORE_URI, ComparePrecision.IGNORE_URI);
    }

    @Test
    public void testFindAll() throws Exception {
        // findAllServerGlimpses returns builders; createAll turns the whole collection into
        // glimpses at once.
        final Collection<ServerGlimpse> res = ServerGlimpseBuilder.createAll(serverGlimpseDao.findAllServerGlimpses());

        System.out.println("testFindAll res = "+res);

        // The size check catches rows that are missing or extra; the loop below then matches each
        // result by server id, so the order the DAO returns them in does not matter.
        assertThat(res, hasSize(serverGlimpseTestCollection.getSize()));
        for (final ServerGlimpse resServerGlimpse : res) {
            assertThat(resServerGlimpse, is(notNullValue()));
            assertThat(resServerGlimpse.getServerId(), is(notNullValue()));
            // A null here would mean the DAO returned a server id that the fixture does not
            // contain.
            final ServerGlimpse origServerGlimpse = serverGlimpseTestCollection.getByServerId(resServerGlimpse.getServerId());
            assertThat(origServerGlimpse, is(notNullValue()));
            serverGlimpseTestCollection.assertSame(resServerGlimpse, origServerGlimpse, ComparePrecision.IGNORE_URI, ComparePrecision.IGNORE_URI);
        }
    }

    @Test
    public void testUpsertInsert1() throws Exception {
        {
            final boolean changeAdvertisement = true;
            final boolean changeHealth = true;
            final boolean changeReputation = false;
            final boolean changeMaintenance = false;
            // The four flags choose which parts createExtra fills in; the update tests assert that
            // a part is non-null exactly when its flag is true.
            final ServerGlimpse update = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

            assert update.getServerId()!=null;

            // Deleting the row first makes the upsert below take the insert path rather than
            // updating data from refillDB.
            serverGlimpseDao.deleteByServerId(update.getServerId());

            // Each write flag is derived from whether the part is non-null, so here the flags are
            // advertisement true, health true, reputation false, maintenance false.
            serverGlimpseDao.upsert(update, update.getAdvertisementInfo()!=null, update.getHealthInfo()!= null, update.getReputation()!=null, update.getMaintenance()!=null);

            assert serverGlimpseDao != null;
            final ServerGlimpse actual = serverGlimpseDao.getServerGlimpse(update.getServerId()).create();
            // The update itself is the expectation, so parts that were not flagged must come back
            // empty, as they were never written after the delete.
            final ServerGlimpse expected = update;
            System.out.println("testUpsertInsert res = "+actual);

            assertThat(actual, is(notNullValue()));
            serverGlimpseTestCollection.assertSame(actual, expected, ComparePrecision.IGNORE_URI, ComparePrecision.IGNORE_URI);
        }
    }
    @Test
    public void testUpsertInsert2() throws Exception {
        {
            final boolean changeAdvertisement = false;
            final boolean changeHealth = true;
            final boolean changeReputation = false;
            final boolean changeMaintenance = false;
            final ServerGlimpse update = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

            assert update.getServerId()!=null;

            serverGlimpseDao.deleteByServerId(update.getServerId());

            // Same insert path as testUpsertInsert1 but with health as the only part written, so
            // advertisement, reputation and maintenance must stay empty.
            serverGlimpseDao.upsert(update, update.getAdvertisementInfo()!=null, update.getHealthInfo()!= null, update.getReputation()!=null, update.getMaintenance()!=null);

            assert serverGlimpseDao != null;
            final ServerGlimpse actual = serverGlimpseDao.getServerGlimpse(update.getServerId()).create();
            final ServerGlimpse expected = update;
            System.out.println("testUpsertInsert res = "+actual);

            assertThat(actual, is(notNullValue()));
            serverGlimpseTestCollection.assertSame(actual, expected, ComparePrecision.IGNORE_URI, ComparePrecision.IGNORE_URI);
        }
    }
    @Test
    public void testUpsertInsert3() throws Exception {
        {
            final boolean changeAdvertisement = true;
            final boolean changeHealth = false;
            final boolean changeReputation = false;
            final boolean changeMaintenance = false;
            final ServerGlimpse update = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

            assert update.getServerId()!=null;

            serverGlimpseDao.deleteByServerId(update.getServerId());

            // Only the advertisement part is written here; the other three must stay empty after
            // the insert.
            serverGlimpseDao.upsert(update, update.getAdvertisementInfo()!=null, update.getHealthInfo()!= null, update.getReputation()!=null, update.getMaintenance()!=null);

            assert serverGlimpseDao != null;
            final ServerGlimpse actual = serverGlimpseDao.getServerGlimpse(update.getServerId()).create();
            final ServerGlimpse expected = update;
            System.out.println("testUpsertInsert res = "+actual);

            assertThat(actual, is(notNullValue()));
            serverGlimpseTestCollection.assertSame(actual, expected, ComparePrecision.IGNORE_URI, ComparePrecision.IGNORE_URI);
        }
    }
    @Test
    public void testUpsertInsert4() throws Exception {
        {
            final boolean changeAdvertisement = false;
            final boolean changeHealth = false;
            final boolean changeReputation = false;
            final boolean changeMaintenance = false;
            final ServerGlimpse update = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

            assert update.getServerId()!=null;

            serverGlimpseDao.deleteByServerId(update.getServerId());

            // All four flags are false, so the upsert has no part to write into the freshly
            // deleted row.
            serverGlimpseDao.upsert(update, update.getAdvertisementInfo()!=null, update.getHealthInfo()!= null, update.getReputation()!=null, update.getMaintenance()!=null);

            assert serverGlimpseDao != null;
            // The builder is kept rather than calling create(), because a null result is exactly
            // what this case expects.
            final ServerGlimpseBuilder actual = serverGlimpseDao.getServerGlimpse(update.getServerId());
            System.out.println("testUpsertInsert res = "+actual);

            // With nothing inserted after the delete, the DAO must report no glimpse at all for
            // this server rather than an empty one.
            assertThat(actual, is(nullValue()));
        }
    }
    @Test
    public void testUpsertInsert5() throws Exception {
        {
            final boolean changeAdvertisement = false;
            final boolean changeHealth = false;
            final boolean changeReputation = true;
            final boolean changeMaintenance = true;
            final ServerGlimpse update = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

            assert update.getServerId()!=null;

            serverGlimpseDao.deleteByServerId(update.getServerId());

            // Only reputation and maintenance are written, covering the two parts the first three
            // insert tests leave out.
            serverGlimpseDao.upsert(update, update.getAdvertisementInfo()!=null, update.getHealthInfo()!= null, update.getReputation()!=null, update.getMaintenance()!=null);

            assert serverGlimpseDao != null;
            final ServerGlimpse actual = serverGlimpseDao.getServerGlimpse(update.getServerId()).create();
            final ServerGlimpse expected = update;
            System.out.println("testUpsertInsert res = "+actual);

            assertThat(actual, is(notNullValue()));
            serverGlimpseTestCollection.assertSame(actual, expected, ComparePrecision.IGNORE_URI, ComparePrecision.IGNORE_URI);
        }
    }
    @Test
    public void testUpsertInsert6() throws Exception {
        {
            final boolean changeAdvertisement = true;
            final boolean changeHealth = true;
            final boolean changeReputation = true;
            final boolean changeMaintenance = true;
            final ServerGlimpse update = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

            assert update.getServerId()!=null;

            serverGlimpseDao.deleteByServerId(update.getServerId());

            // All four parts are written, so the glimpse read back must match the update in every
            // part.
            serverGlimpseDao.upsert(update, update.getAdvertisementInfo()!=null, update.getHealthInfo()!= null, update.getReputation()!=null, update.getMaintenance()!=null);

            assert serverGlimpseDao != null;
            final ServerGlimpse actual = serverGlimpseDao.getServerGlimpse(update.getServerId()).create();
            final ServerGlimpse expected = update;
            System.out.println("testUpsertInsert res = "+actual);

            assertThat(actual, is(notNullValue()));
            serverGlimpseTestCollection.assertSame(actual, expected, ComparePrecision.IGNORE_URI, ComparePrecision.IGNORE_URI);
        }
    }

    @Test
    public void testUpsertUpdate1() throws Exception {
        {
            final boolean changeAdvertisement = true;
            final boolean changeHealth = true;
            final boolean changeReputation = false;
            final boolean changeMaintenance = false;
            final ServerGlimpse update = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

            // only the parts to change are filled in
            assert (update.getAdvertisementInfo() == null) != changeAdvertisement;
            // Each line holds when a part is non-null exactly when its flag is true. For example,
            // a filled advertisement with changeAdvertisement true gives (false) != true, which
            // passes; an empty one would give (true) != true and fail.
            assert (update.getHealthInfo() == null) != changeHealth;
            assert (update.getReputation() == null) != changeReputation;
            assert (update.getMaintenance() == null) != changeMaintenance;

            // The state before the update is taken from the fixture, not the database, which
            // relies on refillDB having stored that fixture. The server id from createExtra must
            // exist there, or the copies below would dereference null.
            final ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(update.getServerId());

            assert update.getServerId()!=null;

            // No delete here, so the row from refillDB already exists and the upsert takes the
            // update path.
            serverGlimpseDao.upsert(update, update.getAdvertisementInfo()!=null, update.getHealthInfo()!= null, update.getReputation()!=null, update.getMaintenance()!=null);

            assert serverGlimpseDao != null;
            final ServerGlimpse actual = serverGlimpseDao.getServerGlimpse(update.getServerId()).create();
            // The expectation starts from the update and then, for each part not flagged, copies
            // the original part back. Here advertisement and health come from the update, and
            // reputation and maintenance from the original.
            final ServerGlimpseBuilder expectedBuilder = new ServerGlimpseBuilder(update);
            if (! changeAdvertisement)
                expectedBuilder.setAdvertisementInfo(origBeforeUpdate.getAdvertisementInfo());
            if (! changeHealth)
                expectedBuilder.setHealthInfo(origBeforeUpdate.getHealthInfo());
            if (! changeReputation)
                expectedBuilder.setReputation(origBeforeUpdate.getReputation());
            if (! changeMaintenance)
                expectedBuilder.setMaintenance(origBeforeUpdate.getMaintenance());
            System.out.println("testUpsertUpdate res = "+actual);

            assertThat(actual, is(notNullValue()));
            // Comparing against the merged expectation checks both that flagged parts were
            // replaced and that unflagged parts survived the update unchanged.
            serverGlimpseTestCollection.assertSame(actual, expectedBuilder.create(), ComparePrecision.IGNORE_URI, ComparePrecision.IGNORE_URI);
        }
    }
    @Test
    public void testUpsertUpdate2() throws Exception {
        {
            final boolean changeAdvertisement = false;
            final boolean changeHealth = true;
            final boolean changeReputation = false;
            final boolean changeMaintenance = false;
            final ServerGlimpse update = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

            // only the parts to change are filled in
            assert (update.getAdvertisementInfo() == null) != changeAdvertisement;
            assert (update.getHealthInfo() == null) != changeHealth;
            assert (update.getReputation() == null) != changeReputation;
            assert (update.getMaintenance() == null) != changeMaintenance;

            final ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(update.getServerId());

            assert update.getServerId()!=null;

            // Only health is flagged, so the merged expectation takes health from the update and
            // the other three parts from the original row.
            serverGlimpseDao.upsert(update, update.getAdvertisementInfo()!=null, update.getHealthInfo()!= null, update.getReputation()!=null, update.getMaintenance()!=null);

            assert serverGlimpseDao != null;
            final ServerGlimpse actual = serverGlimpseDao.getServerGlimpse(update.getServerId()).create();
            final ServerGlimpseBuilder expectedBuilder = new ServerGlimpseBuilder(update);
            if (! changeAdvertisement)
                expectedBuilder.setAdvertisementInfo(origBeforeUpdate.getAdvertisementInfo());
            if (! changeHealth)
                expectedBuilder.setHealthInfo(origBeforeUpdate.getHealthInfo());
            if (! changeReputation)
                expectedBuilder.setReputation(origBeforeUpdate.getReputation());
            if (! changeMaintenance)
                expectedBuilder.setMaintenance(origBeforeUpdate.getMaintenance());
            System.out.println("testUpsertUpdate res = "+actual);

            assertThat(actual, is(notNullValue()));
            serverGlimpseTestCollection.assertSame(actual, expectedBuilder.create(), ComparePrecision.IGNORE_URI, ComparePrecision.IGNORE_URI);
        }
    }
    @Test
    public void testUpsertUpdate3() throws Exception {
        {
            final boolean changeAdvertisement = true;
            final boolean changeHealth = false;
            final boolean changeReputation = false;
            final boolean changeMaintenance = false;
            final ServerGlimpse update = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

            // only the parts to change are filled in
            assert (update.getAdvertisementInfo() == null) != changeAdvertisement;
            assert (update.getHealthInfo() == null) != changeHealth;
            assert (update.getReputation() == null) != changeReputation;
            assert (update.getMaintenance() == null) != changeMaintenance;

            final ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(update.getServerId());

            assert update.getServerId()!=null;

            // Only advertisement is flagged; health, reputation and maintenance must keep their
            // refilled values.
            serverGlimpseDao.upsert(update, update.getAdvertisementInfo()!=null, update.getHealthInfo()!= null, update.getReputation()!=null, update.getMaintenance()!=null);

            assert serverGlimpseDao != null;
            final ServerGlimpse actual = serverGlimpseDao.getServerGlimpse(update.getServerId()).create();
            final ServerGlimpseBuilder expectedBuilder = new ServerGlimpseBuilder(update);
            if (! changeAdvertisement)
                expectedBuilder.setAdvertisementInfo(origBeforeUpdate.getAdvertisementInfo());
            if (! changeHealth)
                expectedBuilder.setHealthInfo(origBeforeUpdate.getHealthInfo());
            if (! changeReputation)
                expectedBuilder.setReputation(origBeforeUpdate.getReputation());
            if (! changeMaintenance)
                expectedBuilder.setMaintenance(origBeforeUpdate.getMaintenance());
            System.out.println("testUpsertUpdate res = "+actual);

            assertThat(actual, is(notNullValue()));
            serverGlimpseTestCollection.assertSame(actual, expectedBuilder.create(), ComparePrecision.IGNORE_URI, ComparePrecision.IGNORE_URI);
        }
    }
    @Test
    public void testUpsertUpdate4() throws Exception {
        {
            final boolean changeAdvertisement = false;
            final boolean changeHealth = false;
            final boolean changeReputation = false;
            final boolean changeMaintenance = false;
            final ServerGlimpse update = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

            // only the parts to change are filled in
            assert (update.getAdvertisementInfo() == null) != changeAdvertisement;
            assert (update.getHealthInfo() == null) != changeHealth;
            assert (update.getReputation() == null) != changeReputation;
            assert (update.getMaintenance() == null) != changeMaintenance;

            // With every flag false, all four copies below run, so the expectation equals the
            // original row in every part.
            final ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(update.getServerId());

            assert update.getServerId()!=null;

            // An upsert with no part flagged on an existing row must leave it unchanged, unlike
            // testUpsertInsert4, where the same call on a deleted row leaves nothing.
            serverGlimpseDao.upsert(update, update.getAdvertisementInfo()!=null, update.getHealthInfo()!= null, update.getReputation()!=null, update.getMaintenance()!=null);

            assert serverGlimpseDao != null;
            final ServerGlimpse actual = serverGlimpseDao.getServerGlimpse(update.getServerId()).create();
            final ServerGlimpseBuilder expectedBuilder = new ServerGlimpseBuilder(update);
            if (! changeAdvertisement)
                expectedBuilder.setAdvertisementInfo(origBeforeUpdate.getAdvertisementInfo());
            if (! changeHealth)
                expectedBuilder.setHealthInfo(origBeforeUpdate.getHealthInfo());
            if (! changeReputation)
                expectedBuilder.setReputation(origBeforeUpdate.getReputation());
            if (! changeMaintenance)
                expectedBuilder.setMaintenance(origBeforeUpdate.getMaintenance());
            System.out.println("testUpsertUpdate res = "+actual);

            assertThat(actual, is(notNullValue()));
            serverGlimpseTestCollection.assertSame(actual, expectedBuilder.create(), ComparePrecision.IGNORE_URI, ComparePrecision.IGNORE_URI);
        }
    }
    @Test
    public void testUpsertUpdate5() throws Exception {
        {
            final boolean changeAdvertisement = false;
            final boolean changeHealth = false;
            final boolean changeReputation = true;
            final boolean changeMaintenance = true;
            final ServerGlimpse update = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

            // only the parts to change are filled in
            assert (update.getAdvertisementInfo() == null) != changeAdvertisement;
            assert (update.getHealthInfo() == null) != changeHealth;
            assert (update.getReputation() == null) != changeReputation;
            assert (update.getMaintenance() == null) != changeMaintenance;

            final ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(update.getServerId());

            assert update.getServerId()!=null;

            // Reputation and maintenance are replaced, while advertisement and health must keep
            // their refilled values.
            serverGlimpseDao.upsert(update, update.getAdvertisementInfo()!=null, update.getHealthInfo()!= null, update.getReputation()!=null, update.getMaintenance()!=null);

            assert serverGlimpseDao != null;
            final ServerGlimpse actual = serverGlimpseDao.getServerGlimpse(update.getServerId()).create();
            final ServerGlimpseBuilder expectedBuilder = new ServerGlimpseBuilder(update);
            if (! changeAdvertisement)
                expectedBuilder.setAdvertisementInfo(origBeforeUpdate.getAdvertisementInfo());
            if (! changeHealth)
                expectedBuilder.setHealthInfo(origBeforeUpdate.getHealthInfo());
            if (! changeReputation)
                expectedBuilder.setReputation(origBeforeUpdate.getReputation());
            if (! changeMaintenance)
                expectedBuilder.setMaintenance(origBeforeUpdate.getMaintenance());
            System.out.println("testUpsertUpdate res = "+actual);


            assertThat(actual, is(notNullValue()));
            serverGlimpseTestCollection.assertSame(actual, expectedBuilder.create(), ComparePrecision.IGNORE_URI, ComparePrecision.IGNORE_URI);
        }
    }
    @Test
    public void testUpsertUpdate6() throws Exception {
        {
            final boolean changeAdvertisement = true;
            final boolean changeHealth = true;
            final boolean changeReputation = true;
            final boolean changeMaintenance = true;
            final ServerGlimpse update = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

            // only the parts to change are filled in
            assert (update.getAdvertisementInfo() == null) != changeAdvertisement;
            assert (update.getHealthInfo() == null) != changeHealth;
            assert (update.getReputation() == null) != changeReputation;
            assert (update.getMaintenance() == null) != changeMaintenance;

            // Every flag is true, so none of the copies below run and this original is never read;
            // the expectation is the update itself.
            final ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(update.getServerId());

            assert update.getServerId()!=null;

            serverGlimpseDao.upsert(update, update.getAdvertisementInfo()!=null, update.getHealthInfo()!= null, update.getReputation()!=null, update.getMaintenance()!=null);

            assert serverGlimpseDao != null;
            final ServerGlimpse actual = serverGlimpseDao.getServerGlimpse(update.getServerId()).create();
            final ServerGlimpseBuilder expectedBuilder = new ServerGlimpseBuilder(update);
            if (! changeAdvertisement)
                expectedBuilder.setAdvertisementInfo(origBeforeUpdate.getAdvertisementInfo());
            if (! changeHealth)
                expectedBuilder.setHealthInfo(origBeforeUpdate.getHealthInfo());
            if (! changeReputation)
                expectedBuilder.setReputation(origBeforeUpdate.getReputation());
            if (! changeMaintenance)
                expectedBuilder.setMaintenance(origBeforeUpdate.getMaintenance());
            System.out.println("testUpsertUpdate res = "+actual);

            assertThat(actual, is(notNullValue()));
            // Passing here shows a full replacement of all four parts through the update path, the
            // counterpart of testUpsertInsert6 on the insert path.
            serverGlimpseTestCollection.assertSame(actual, expectedBuilder.create(), ComparePrecision.IGNORE_URI, ComparePrecision.IGNORE_URI);
        }
    }
}
