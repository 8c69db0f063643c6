/*
 * Integration tests for OrganisationDao, run against the PostgreSQL database named in the
 * Dropwizard test configuration. Class setup builds the schema once and binds the DAO to a JDBI
 * instance over its own managed pool. Before each test the data is refilled and a fresh
 * OrganisationTestCollection supplies the expected organisations. The tests then read, update or
 * insert through the DAO and compare what is stored with the collection. A static lock together
 * with the refill gives every test the same starting data, and the test clock set in class setup
 * is reset at the end of teardown.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.OrganisationTestCollection;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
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

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

public class OrganisationDaoTest {
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");


    /**
     * Owns dropping, creating and refilling the tables; created in setUp, then closed and cleared
     * in tearDown.
     */
    private static FedmonTestPostgresDB testPostgresDB;

    private static DBI jdbi;
    private static ManagedDataSource dataSource;

    private static OrganisationDao organisationDao;


    private static Lock lock = new ReentrantLock();


    /**
     * A new instance before each test, so expectations carry no state from an earlier test.
     */
    private OrganisationTestCollection organisationTestCollection;




    @BeforeClass
    public static void setUp() throws Exception {
        // Installed before any table work and undone by Clock.reset at the end of tearDown.
        Clock.set(new Clock.DefaultTestTimeProvider());
        testPostgresDB = new FedmonTestPostgresDB(RULE);
        // Drop and create run only once per class; refillDB in beforeEachMethod supplies each
        // test's rows.
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();

        FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        Environment environment = RULE.getEnvironment();

        DBIFactory factory = new DBIFactory();
        // The pool is built here and handed to the factory, so this class keeps the reference it
        // later stops in tearDown.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
        // An on-demand DAO opens a handle for each call and releases it afterwards, so one static
        // instance can serve every test.
        organisationDao = jdbi.onDemand(OrganisationDao.class);
        // Java assert statements only run when the JVM has assertions enabled (-ea); otherwise
        // these checks are skipped.
        assert(organisationDao != null);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        assert(testPostgresDB != null);
        testPostgresDB.close();
        assert(organisationDao != null);
        // The DAO is closed before the pool under it is stopped.
        jdbi.close(organisationDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        // Clearing the statics drops the references to the pool, JDBI and DAO; the System.gc call
        // below is only a request to the JVM.
        dataSource = null;
        jdbi = null;
        organisationDao = null;
        testPostgresDB = null;

        System.gc();

        Clock.reset();
    }

    @Before
    public void beforeEachMethod() throws SQLException {
        // The lock is taken before refillDB, so the refill and the whole test body run under it.
        lock.lock();
        assert(testPostgresDB != null);
        testPostgresDB.refillDB();
        organisationTestCollection = new OrganisationTestCollection();
    }

    @After
    public void afterEachMethod() throws SQLException {
        lock.unlock();
    }

    @Test
    public void testFindByName1() throws Exception {
        final Organisation expectedOrganisation = organisationTestCollection.getByIndex(0);
        // Despite the method name, the lookup is by id: entry 0's id is read back and compared
        // with entry 0, with URIs ignored on both sides.
        final Organisation actualOrganisation = organisationDao.findById(expectedOrganisation.getId());
        System.out.println("testFindByName1 res = " + actualOrganisation);

        assertThat(actualOrganisation, is(notNullValue()));
        organisationTestCollection.assertSame(actualOrganisation, expectedOrganisation,
                CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.IGNORE_URI);
    }

    @Test
    public void testFindByName2() throws Exception {
        final Organisation expectedOrganisation = organisationTestCollection.getByIndex(1);
        // Same check as testFindByName1, applied to collection entry 1.
        final Organisation actualOrganisation = organisationDao.findById(expectedOrganisation.getId());
        System.out.println("testFindByName2 res = " + actualOrganisation);

        assertThat(actualOrganisation, is(notNullValue()));
        organisationTestCollection.assertSame(actualOrganisation, expectedOrganisation,
                CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.IGNORE_URI);
    }

    @Test
    public void testFindAll() throws Exception {
        final List<Organisation> res = organisationDao.findAll();
        System.out.println("testFindAll res = " + res);

        // The sizes must match, and each returned organisation must be found by its id in the
        // collection and match that entry.
        assertThat(res, hasSize(organisationTestCollection.getSize()));

        for(Organisation resOrganisation: res) {
            assertThat(resOrganisation, is(notNullValue()));
            Organisation origOrganisation = organisationTestCollection.getById(resOrganisation.getId());
            assertThat(origOrganisation, is(notNullValue()));
            organisationTestCollection.assertSame(resOrganisation, origOrganisation,
                    CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.IGNORE_URI);
        }
    }

    @Test
    public void testUpdate() throws Exception {
        // test with testbeds being null

        OrganisationBuilder organisationBuilder = new OrganisationBuilder();

        // The id "zalbera" must exist in the refilled data, because the expected testbeds are read
        // with getById("zalbera").
        organisationBuilder
                .setId("zalbera")
                .setName("Example Lab")
                .setSiteUrl("http://lab.example")
                .setLogoUrl("http://www.lab.example/logo.png")
                .setLocation(new Location(
                        "EU",
                        3.733333, 51.05,
                        "Example Institute, 1 Example Street, 0000 Example City, Exampleland"))
                .setTechnicalContactEmails(Arrays.asList("one2@example.com", "two2@example.com"));

        // The update carries null testbeds, but the expected value below takes the testbeds the
        // collection holds for "zalbera". The test therefore asserts that null testbeds leave the
        // stored testbeds as they were rather than clearing them.
        organisationBuilder.setTestbeds(null);
        final Organisation updatedOrganisation = organisationBuilder.create();

        // test updating
        organisationDao.update(updatedOrganisation);

        // set correct update for comparison
        organisationBuilder.setTestbeds(organisationTestCollection.getById("zalbera").getTestbeds());

        // create expected results
        final Organisation expectedOrganisation = organisationBuilder.create();

        // do a lookup in DB
        final Organisation lookupRes = organisationDao.findById(updatedOrganisation.getId());

        // compare
        organisationTestCollection.assertSameButIgnoreUri(lookupRes, expectedOrganisation);
    }

    @Test
    public void testInsert() throws Exception {
        // No testbeds are set on the new organisation.
        Organisation newOrganisation = new OrganisationBuilder()
                .setId("new-test")
                .setName("New Test Org")
                .setLocation(new Location("BE", 0.2, 0.1,"Belgium"))
                .setLogoUrl("logoUrl")
                .setSiteUrl("siteUrl")
                .create();

        final String newId = newOrganisation.getId();

        // test
        organisationDao.insert(newOrganisation);

        // tests on the ID
        assertThat(newId, is(notNullValue()));

        // The expectation starts as a copy of the inserted organisation. The URI tool then fills
        // in the builder's URI, and testbeds become an empty list because a fresh insert must read
        // back with an empty, non-null testbed list.
        OrganisationBuilder expectedNewOrganisationBuilder = new OrganisationBuilder(newOrganisation);
        expectedNewOrganisationBuilder.setId(newId);

        RULE.getConfiguration()
                .getJsonLdObjectsMetaData()
                .makeUriTool("http://localhost:9000").setBuilderUri(expectedNewOrganisationBuilder, true);

        expectedNewOrganisationBuilder.setTestbeds(Collections.emptyList());

        final Organisation expectedNewOrganisation = expectedNewOrganisationBuilder.create();
        // Guards the expectation itself: its testbeds must be an empty list, not null, before it
        // is compared with the lookup.
        assert(expectedNewOrganisation.getTestbeds() != null);
        assert(expectedNewOrganisation.getTestbeds().isEmpty());

        Organisation actualNewOrganisation = organisationDao.findById(newId);

        System.out.println("Lookup inserted organisation (" + newId + ") result: " + actualNewOrganisation);

        assertThat(actualNewOrganisation, is(notNullValue()));
        assertThat(actualNewOrganisation.getId(), is(equalTo(newId)));
        // Reading back must give a non-null testbed list of size 0.
        assertThat(actualNewOrganisation.getTestbeds(), is(notNullValue()));
        assertThat(actualNewOrganisation.getTestbeds(), hasSize(0));

        // Unlike the lookup tests, the second precision passed here is ID_ONLY rather than
        // IGNORE_URI.
        organisationTestCollection.assertSame(actualNewOrganisation, expectedNewOrganisation,
                CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.ID_ONLY);
    }
}
