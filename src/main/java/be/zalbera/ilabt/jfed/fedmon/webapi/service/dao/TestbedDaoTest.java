/*
 * Integration tests for the testbed DAO, run against a PostgreSQL database reached through a
 * Dropwizard application that is started once for the class. Class setup pins the clock to a test
 * time provider, drops and recreates all tables, then builds its own data source and JDBI instance
 * to get an on-demand DAO; class teardown closes these and restores the clock. Before every test
 * the database is refilled and a fresh TestbedTestCollection is made. Tests compare DAO results
 * with that collection by id, ignoring URIs. A static lock is held from before each test until
 * after it, so test bodies in this class never overlap.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestbedTestCollection;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.net.URI;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

public class TestbedDaoTest {


    /**
     * Started once for the whole class. The YAML path is relative, so it resolves against the
     * working directory the tests run in.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");
    private static FedmonTestPostgresDB testPostgresDB;

    private static DBI jdbi;
    private static ManagedDataSource dataSource;
    /**
     * Shared by all tests; created in setUp, then closed and cleared in tearDown.
     */
    private static TestbedDao testbedDao;

    private static Lock lock = new ReentrantLock();

    /**
     * Filled anew in beforeEachMethod; holds the expected testbeds that tests look up by index or
     * by id.
     */
    private TestbedTestCollection testbedTestCollection;

    @BeforeClass
    public static void setUp() throws Exception {
        // Must run before any code reads Clock; tearDown calls Clock.reset so later test classes
        // do not inherit the test provider.
        Clock.set(new Clock.DefaultTestTimeProvider());
        testPostgresDB = new FedmonTestPostgresDB(RULE);
        // Dropping before creating gives a schema built from scratch, even if an earlier run left
        // tables behind.
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();

        FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        Environment environment = RULE.getEnvironment();

        DBIFactory factory = new DBIFactory();
        // This pool is separate from the one the application builds; the name "postgresql" is used
        // for both the pool's metrics and the DBI.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");

        // An on-demand DAO takes a handle for each call and releases it afterwards, so one static
        // instance can serve every test.
        testbedDao = jdbi.onDemand(TestbedDao.class);

    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The assert only fires when assertions are enabled with -ea; otherwise a null here fails
        // on the close call instead.
        assert testPostgresDB != null;
        testPostgresDB.close();

        // The on-demand DAO is closed before the pool it draws connections from is stopped.
        jdbi.close(testbedDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        // Clearing the statics drops this class's last references to the pool, the DBI, the DAO
        // and the database helper, so they can be collected once the class is done.
        dataSource = null;
        jdbi = null;
        testbedDao = null;
        testPostgresDB = null;
        System.gc();
        Clock.reset();
    }

    @Before
    public void beforeEachMethod() throws SQLException {
        // Taken before the refill, so no other test can change the tables between the refill and
        // this test's assertions. afterEachMethod releases it, and JUnit 4 runs @After even when
        // this method throws.
        lock.lock();
        assert testPostgresDB != null;
        // Every test starts from the state refillDB produces, so rows written by testUpdate or the
        // insert tests do not leak into later tests.
        testPostgresDB.refillDB();

        testbedTestCollection = new TestbedTestCollection();

    }

    @After
    public void afterEachMethod() throws SQLException {
        lock.unlock();
    }


    /**
     * Every DAO read in this class passes null as the first argument. The expected record's id
     * drives the lookup, and URIs are left out of the comparison.
     */
    @Test public void testFindByName1() throws Exception {
        final Testbed expectedTestbed = testbedTestCollection.getByIndex(0);

        final TestbedBuilder actualTestbed = testbedDao.findById(null, expectedTestbed.getId());

        testbedTestCollection.assertSameButIgnoreUri(actualTestbed, expectedTestbed);
    }

    @Test public void testFindByName2() throws Exception {
        final Testbed expectedTestbed = testbedTestCollection.getByIndex(1);

        final TestbedBuilder actualTestbed = testbedDao.findById(null, expectedTestbed.getId());

        testbedTestCollection.assertSameButIgnoreUri(actualTestbed, expectedTestbed);
    }
    @Test public void testFindByName3() throws Exception {
        final Testbed expectedTestbed = testbedTestCollection.getByIndex(2);

        final TestbedBuilder actualTestbed = testbedDao.findById(null, expectedTestbed.getId());

        testbedTestCollection.assertSameButIgnoreUri(actualTestbed, expectedTestbed);
    }

    @Test public void testFindAll() throws Exception {
        final List<TestbedBuilder> res = testbedDao.findAll(null);
        System.out.println("testFindAll res = " + res);

        // The size check and the per-id lookup below tie each returned row to an entry of the
        // collection; a row with an unknown id gives null and fails the next assertion.
        MatcherAssert.assertThat(res, Matchers.hasSize(testbedTestCollection.getSize()));
        for (TestbedBuilder resTestbed : res) {
            MatcherAssert.assertThat(resTestbed, Matchers.is(Matchers.notNullValue()));
            final Testbed origTestbed = testbedTestCollection.getById(resTestbed.getId());
            MatcherAssert.assertThat(origTestbed, Matchers.is(Matchers.notNullValue()));

            testbedTestCollection.assertSameButIgnoreUri(resTestbed, origTestbed);
        }
    }


    /**
     * Empty lists for all four filters must not restrict the result: the test expects every
     * testbed in the collection.
     */
    @Test public void search0() throws Exception {
        // Arrays.asList() with no arguments yields an empty, fixed-size List<String>.
        final List<String> categories = Arrays.asList();
        final List<String> geniIds = Arrays.asList();
        final List<String> ids = Arrays.asList();
        final List<String> urns = Arrays.asList();


        final List<Testbed> expected = testbedTestCollection.getAll();
        final List<TestbedBuilder> res = testbedDao.search(null, categories, geniIds, ids, urns);
        System.out.println("search "+categories+","+geniIds+" res = " + res);


        MatcherAssert.assertThat(res, Matchers.hasSize(expected.size()));
        for (TestbedBuilder actualTestbed : res) {
            MatcherAssert.assertThat(actualTestbed, Matchers.is(Matchers.notNullValue()));
            // Looking up in expected rather than the whole collection makes a row that should have
            // been filtered out come back null and fail.
            final Testbed origTestbed = testbedTestCollection.searchListById(expected, actualTestbed.getId());
            MatcherAssert.assertThat(origTestbed, Matchers.is(Matchers.notNullValue()));

            testbedTestCollection.assertSameButIgnoreUri(actualTestbed, origTestbed);
        }
    }

    /**
     * A single category, "oneAndTwo", must select exactly testbeds A and B.
     */
    @Test public void search1() throws Exception {
        final List<String> categories = Arrays.asList("oneAndTwo");
        final List<String> geniIds = Arrays.asList();
        final List<String> ids = Arrays.asList();
        final List<String> urns = Arrays.asList();

        final List<Testbed> expected = testbedTestCollection.getByIds("A", "B");
        final List<TestbedBuilder> res = testbedDao.search(null, categories, geniIds, ids, urns);
        System.out.println("search "+categories+","+geniIds+" res = " + res);


        MatcherAssert.assertThat(res, Matchers.hasSize(expected.size()));
        for (TestbedBuilder actualTestbed : res) {
            MatcherAssert.assertThat(actualTestbed, Matchers.is(Matchers.notNullValue()));
            final Testbed origTestbed = testbedTestCollection.searchListById(expected, actualTestbed.getId());
            MatcherAssert.assertThat(origTestbed, Matchers.is(Matchers.notNullValue()));

            testbedTestCollection.assertSameButIgnoreUri(actualTestbed, origTestbed);
        }
    }

    /**
     * Adding the category "one" keeps the result at A and B, so several values within one filter
     * list widen the match rather than narrow it.
     */
    @Test public void search2() throws Exception {
        final List<String> categories = Arrays.asList("oneAndTwo", "one");
        final List<String> geniIds = Arrays.asList();
        final List<String> ids = Arrays.asList();
        final List<String> urns = Arrays.asList();

        final List<Testbed> expected = testbedTestCollection.getByIds("A", "B");
        final List<TestbedBuilder> res = testbedDao.search(null, categories, geniIds, ids, urns);
        System.out.println("search "+categories+","+geniIds+" res = " + res);


        MatcherAssert.assertThat(res, Matchers.hasSize(expected.size()));
        for (TestbedBuilder actualTestbed : res) {
            MatcherAssert.assertThat(actualTestbed, Matchers.is(Matchers.notNullValue()));
            final Testbed origTestbed = testbedTestCollection.searchListById(expected, actualTestbed.getId());
            MatcherAssert.assertThat(origTestbed, Matchers.is(Matchers.notNullValue()));

            testbedTestCollection.assertSameButIgnoreUri(actualTestbed, origTestbed);
        }
    }

    /**
     * A geniIds filter of "ex-b" alone must select only B.
     */
    @Test public void search3() throws Exception {
        final List<String> categories = Arrays.asList();
        final List<String> geniIds = Arrays.asList("ex-b");
        final List<String> ids = Arrays.asList();
        final List<String> urns = Arrays.asList();

        final List<Testbed> expected = testbedTestCollection.getByIds("B");
        final List<TestbedBuilder> res = testbedDao.search(null, categories, geniIds, ids, urns);
        System.out.println("search "+categories+","+geniIds+" res = " + res);


        MatcherAssert.assertThat(res, Matchers.hasSize(expected.size()));
        for (TestbedBuilder actualTestbed : res) {
            MatcherAssert.assertThat(actualTestbed, Matchers.is(Matchers.notNullValue()));
            final Testbed origTestbed = testbedTestCollection.searchListById(expected, actualTestbed.getId());
            MatcherAssert.assertThat(origTestbed, Matchers.is(Matchers.notNullValue()));

            testbedTestCollection.assertSameButIgnoreUri(actualTestbed, origTestbed);
        }
    }

    /**
     * Two geniIds values return both matching testbeds, again a union within one list.
     */
    @Test public void search4() throws Exception {
        final List<String> categories = Arrays.asList();
        final List<String> geniIds = Arrays.asList("ex-b", "ex-a");
        final List<String> ids = Arrays.asList();
        final List<String> urns = Arrays.asList();

        final List<Testbed> expected = testbedTestCollection.getByIds("A", "B");
        final List<TestbedBuilder> res = testbedDao.search(null, categories, geniIds, ids, urns);
        System.out.println("search "+categories+","+geniIds+" res = " + res);


        MatcherAssert.assertThat(res, Matchers.hasSize(expected.size()));
        for (TestbedBuilder actualTestbed : res) {
            MatcherAssert.assertThat(actualTestbed, Matchers.is(Matchers.notNullValue()));
            final Testbed origTestbed = testbedTestCollection.searchListById(expected, actualTestbed.getId());
            MatcherAssert.assertThat(origTestbed, Matchers.is(Matchers.notNullValue()));

            testbedTestCollection.assertSameButIgnoreUri(actualTestbed, origTestbed);
        }
    }
    /**
     * Category "one" together with geniId "ex-b" must return nothing, so filters from different
     * lists must all hold for a row to match. getByIds with no ids gives an empty expected list,
     * so only the size check runs and the loop body never executes.
     */
    @Test public void search5() throws Exception {
        final List<String> categories = Arrays.asList("one");
        final List<String> geniIds = Arrays.asList("ex-b");
        final List<String> ids = Arrays.asList();
        final List<String> urns = Arrays.asList();

        final List<Testbed> expected = testbedTestCollection.getByIds();
        final List<TestbedBuilder> res = testbedDao.search(null, categories, geniIds, ids, urns);
        System.out.println("search "+categories+","+geniIds+" res = " + res);


        MatcherAssert.assertThat(res, Matchers.hasSize(expected.size()));
        for (TestbedBuilder actualTestbed : res) {
            MatcherAssert.assertThat(actualTestbed, Matchers.is(Matchers.notNullValue()));
            final Testbed origTestbed = testbedTestCollection.searchListById(expected, actualTestbed.getId());
            MatcherAssert.assertThat(origTestbed, Matchers.is(Matchers.notNullValue()));

            testbedTestCollection.assertSameButIgnoreUri(actualTestbed, origTestbed);
        }
    }
    /**
     * A and B each match a value in both lists ("oneAndTwo" plus their own geniId), so both are
     * expected.
     */
    @Test public void search6() throws Exception {
        final List<String> categories = Arrays.asList("oneAndTwo", "one");
        final List<String> geniIds = Arrays.asList("ex-b", "ex-a");
        final List<String> ids = Arrays.asList();
        final List<String> urns = Arrays.asList();

        final List<Testbed> expected = testbedTestCollection.getByIds("A", "B");
        final List<TestbedBuilder> res = testbedDao.search(null, categories, geniIds, ids, urns);
        System.out.println("search "+categories+","+geniIds+" res = " + res);


        MatcherAssert.assertThat(res, Matchers.hasSize(expected.size()));
        for (TestbedBuilder actualTestbed : res) {
            MatcherAssert.assertThat(actualTestbed, Matchers.is(Matchers.notNullValue()));
            final Testbed origTestbed = testbedTestCollection.searchListById(expected, actualTestbed.getId());
            MatcherAssert.assertThat(origTestbed, Matchers.is(Matchers.notNullValue()));

            testbedTestCollection.assertSameButIgnoreUri(actualTestbed, origTestbed);
        }
    }

    /**
     * Overwrites every scalar field of the existing testbed A.
     */
    @Test public void testUpdate() throws Exception {
        final TestbedBuilder testbedBuilder = new TestbedBuilder()
                .setId("A")
                .setLongName("Fake Testbed 1: A-changed")
                .setInterfaceUrl("http://www.example.com/a-changed")
                .setPingHost("www.a.example.com-changed")
                .setInfoUrl("http://www.example.com/doc-changed/")
                .setHelpUrl("http://www.example.com/help-changed.html")
                .setDefaultComponentManagerUrn("urn:publicid:IDN+a-changed.example.com+authority+cm")
                .setOtrsName("OTRS A-changed")
                .setDescription("Description of A-changed")
                .setGeniId("ex-a-changed")
                .setGeniHref(new URI("https://example.com/info/aggregate/ex-a-changed"))
                .setColor("red-changed")
                .setAllowLinks(false)
                .setNodesLocationVisualisationCoordinatesUrl("yy-changed")
                .setNodesLocationVisualisationImageUrl("xx-changed");

        // Null categories on the update must not clear A's stored categories, as the expected
        // value built below shows.
        testbedBuilder.setCategories(null);

        final Testbed updatedTestbed = testbedBuilder.create();

        testbedDao.update(updatedTestbed);

        // Categories, servers, proxies, default server and federations are copied from the
        // original A, because the test requires update to leave them as they were; only the scalar
        // fields are expected to change.
        testbedBuilder.setCategories(testbedTestCollection.getById("A").getCategories());
        testbedBuilder.setServers(testbedTestCollection.getById("A").getServers());
        testbedBuilder.setProxies(testbedTestCollection.getById("A").getProxies());
        testbedBuilder.setDefaultServer(testbedTestCollection.getById("A").getDefaultServer());
        testbedBuilder.setFederations(testbedTestCollection.getById("A").getFederations());

        final Testbed expectedTestbed = testbedBuilder.create();

        // Reads back by the id that was written, so the comparison covers what findById returns
        // after the update.
        final TestbedBuilder lookupRes = testbedDao.findById(null, updatedTestbed.getId());

        testbedTestCollection.assertSameButIgnoreUri(lookupRes, expectedTestbed);
    }




    /**
     * Inserts a new id, "Abis", carrying the same field values that testUpdate writes.
     */
    @Test public void testInsert() throws Exception {
        final TestbedBuilder testbedBuilder = new TestbedBuilder()
                .setId("Abis")
                .setLongName("Fake Testbed 1: A-changed")
                .setInterfaceUrl("http://www.example.com/a-changed")
                .setPingHost("www.a.example.com-changed")
                .setInfoUrl("http://www.example.com/doc-changed/")
                .setHelpUrl("http://www.example.com/help-changed.html")
                .setDefaultComponentManagerUrn("urn:publicid:IDN+a-changed.example.com+authority+cm")
                .setOtrsName("OTRS A-changed")
                .setDescription("Description of A-changed")
                .setGeniId("ex-a-changed")
                .setGeniHref(new URI("https://example.com/info/aggregate/ex-a-changed"))
                .setColor("red-changed")
                .setAllowLinks(false)
                .setNodesLocationVisualisationCoordinatesUrl("yy-changed")
                .setNodesLocationVisualisationImageUrl("xx-changed");

        testbedBuilder.setCategories(null);


        final Testbed updatedTestbed = testbedBuilder.create();

        testbedDao.insert(updatedTestbed);

        // After the insert the read-back must show empty categories and federations but null
        // servers and proxies; the builder is reshaped to match before the expected value is
        // created.
        testbedBuilder.setCategories(Collections.emptyList());
        testbedBuilder.setServers(null);
        testbedBuilder.setProxies(null);
        testbedBuilder.setFederations(Collections.emptyList());

        final Testbed expectedTestbed = testbedBuilder.create();

        final TestbedBuilder lookupRes = testbedDao.findById(null, updatedTestbed.getId());

        testbedTestCollection.assertSameButIgnoreUri(lookupRes, expectedTestbed);
    }

    /**
     * Inserts a testbed that sets only the id, the long name and an empty federation list.
     */
    @Test public void testInsert2() throws Exception {
        final TestbedBuilder testbedBuilder = new TestbedBuilder()
                .setId("testInsert2")
                .setLongName("2nd test created")
                .setFederations(Collections.emptyList());

        testbedBuilder.setCategories(null);


        final Testbed updatedTestbed = testbedBuilder.create();

        testbedDao.insert(updatedTestbed);

        testbedBuilder.setCategories(Collections.emptyList());
        testbedBuilder.setServers(null);
        testbedBuilder.setProxies(null);
        // The read-back must report allowLinks as false even though the insert never set it.
        testbedBuilder.setAllowLinks(false);
        testbedBuilder.setFederations(Collections.emptyList());

        final Testbed expectedTestbed = testbedBuilder.create();

        final TestbedBuilder lookupRes = testbedDao.findById(null, updatedTestbed.getId());

        testbedTestCollection.assertSameButIgnoreUri(lookupRes, expectedTestbed);
    }

    /**
     * An update on an id with no stored row must affect nothing, even when the record carries a
     * category.
     */
    @Test public void testUpdateMissingWithCategories() throws Exception {
        final Testbed missingTestbed = new TestbedBuilder()
                .setId("missing")
                .setLongName("Not stored")
                .addCategory(0, "oneAndTwo")
                .create();

        // update must return 0 here, and the following findById must give null, so the update did
        // not insert the missing row.
        MatcherAssert.assertThat(testbedDao.update(missingTestbed), Matchers.is(0));
        MatcherAssert.assertThat(testbedDao.findById(null, "missing"), Matchers.is(Matchers.nullValue()));
    }

}
