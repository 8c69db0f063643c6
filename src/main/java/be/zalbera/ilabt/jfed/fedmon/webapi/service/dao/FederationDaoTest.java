/*
 * Integration test of FederationDao, using the same harness as the testbed DAO test: one
 * application start per class, a rebuilt schema, a separate pool and JDBI instance, and an
 * on-demand DAO held in static fields. Each test holds a static lock, starts from a refilled
 * database and gets a fresh FederationTestCollection of expected federations. The tests cover
 * lookup by id of the first three fixture entries, findAll matched by id, inserting a new
 * federation, and updating fixture entry 1. Each write is checked by reading the row back, and
 * comparisons ignore URIs.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FederationTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.net.URISyntaxException;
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

public class FederationDaoTest {
        /**
         * Built with the raw DropwizardAppRule type, so the generic argument is unchecked. The
         * YAML path is resolved from the working directory.
         */
        @ClassRule
        public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
                new DropwizardAppRule(FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

        private static FedmonTestPostgresDB testPostgresDB;
        private static DBI jdbi;
        private static ManagedDataSource dataSource;
        private static FederationDao federationDao;
        private static Lock lock = new ReentrantLock();
        private FederationTestCollection federationTestCollection;

        @BeforeClass
        public static void setUp() throws Exception {
            // Puts the Clock on the test provider before the schema is built. tearDown resets it
            // last.
            Clock.set(new Clock.DefaultTestTimeProvider());
            testPostgresDB = new FedmonTestPostgresDB(RULE);
            testPostgresDB.dropAllTables();
            testPostgresDB.createAllTables();

            FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
            Environment environment = RULE.getEnvironment();
            // build a DBIFactory and the JDBI instance
            final DBIFactory factory = new DBIFactory();
            // A pool separate from the application's own pool, stopped by hand in tearDown.
            dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
            jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");

            // On-demand, so every DAO call takes and returns its own handle.
            federationDao = jdbi.onDemand(FederationDao.class);
        }

        @AfterClass
        public static void tearDown() throws Exception {
            assert testPostgresDB != null;
            testPostgresDB.close();

            // The DAO is released before the pool under it is stopped.
            jdbi.close(federationDao);
            // The lifecycle had already started when the pool was registered, so it is stopped here.
            dataSource.stop();
            dataSource = null;
            jdbi = null;
            federationDao = null;

            testPostgresDB = null;

            // With the statics nulled, the pool and DAO objects become unreachable, and the
            // collection request lets them be reclaimed before later classes run.
            System.gc();
            Clock.reset();
        }

    @Before
        public void beforeEachMethod() throws SQLException {
            // Released in afterEachMethod; the static lock keeps this class's tests from
            // overlapping.
            lock.lock();
            //only clear and refill
            assert testPostgresDB != null;
            // Undoes the insert and update of earlier tests, so fixture lookups by index see the
            // original rows.
            testPostgresDB.refillDB();

            federationTestCollection = new FederationTestCollection(true);
        }

        @After
        public void afterEachMethod() throws SQLException {
            lock.unlock();
        }


        @Test
        public void testFindById0() throws Exception {
            // Needs at least one fixture federation. Together with the next two tests, indices 0
            // to 2 must exist.
            Federation expectedFederation = federationTestCollection.getByIndex(0);

            // The DAO returns a builder, and create() turns it into the value compared.
            Federation actualFederation = federationDao.findById(expectedFederation.getId()).create();
            federationTestCollection.assertSameButIgnoreUri(actualFederation, expectedFederation);
        }

    @Test
    public void testFindById1() throws Exception {
        Federation expectedFederation = federationTestCollection.getByIndex(1);

        Federation actualFederation = federationDao.findById(expectedFederation.getId()).create();
        federationTestCollection.assertSameButIgnoreUri(actualFederation, expectedFederation);
    }

    @Test
    public void testFindById2() throws Exception {
        Federation expectedFederation = federationTestCollection.getByIndex(2);

        Federation actualFederation = federationDao.findById(expectedFederation.getId()).create();
        federationTestCollection.assertSameButIgnoreUri(actualFederation, expectedFederation);
    }



    @Test
    public void testFindAll() throws Exception {
        // call findAll
        List<FederationBuilder> res = federationDao.findAll();
        System.out.println("testFindAll res = " + res);

        //for now, simple validations

        assertThat(res, hasSize(federationTestCollection.getSize()));

        for (FederationBuilder resFederation : res) {
            assertThat(resFederation, is(notNullValue()));
            // Each result is paired with its expected entry by id, so result order is irrelevant.
            Federation origFederation = federationTestCollection.getById(resFederation.getId());
            assertThat(origFederation, is(notNullValue()));
            federationTestCollection.assertSameButIgnoreUri(resFederation.create(), origFederation);
        }
    }

    @Test
    public void testInsert() {
        // The caller chooses the id. Below, insert is expected to return that same id.
        String newId = "ins";

        Federation newFederation=null;
        try {
            // setUrlsFromStrings parses the strings into URIs and can throw URISyntaxException.
            // The literals here are valid, so the catch only wraps the checked exception.
            newFederation = new FederationBuilder()
                    .setId(newId)
                    .setLongName("insertTest")
                    .setDescription("insert descr")
                    .setNotes("notes for the inserted")
                    .setUrlsFromStrings(Arrays.asList("http://example.com/insert","https://www.example.com/insertalso"))
                    .setFederatedWith("fed2")
                    .setTestbeds(Collections.emptyList())
                    .create();
        } catch (URISyntaxException e) {
            throw new RuntimeException("should not happen", e);
        }

        // The returned id must be non-null and equal to the one supplied.
        String newIdRes = federationDao.insert(newFederation);
        assertThat(newIdRes, is(notNullValue()));
        assertThat(newIdRes, is(equalTo(newId)));

        // The expected value is a copy made through the builder's copy constructor from the object
        // that was inserted.
        Federation expectedFederation = new FederationBuilder(newFederation).create();

        // Reading back by id checks that the row was stored, not just that insert returned.
        Federation actualNewFederation = federationDao.findById(newId).create();
        System.out.println("Lookup inserted federation (" + newId + ") result: " + actualNewFederation);
        assertThat(actualNewFederation, is(notNullValue()));
        assertThat(actualNewFederation.getId(), is(equalTo(newId)));

        federationTestCollection.assertSameButIgnoreUri(expectedFederation, actualNewFederation);
    }

    @Test
    public void testUpdate() {

        // Fixture entry 1 is used, so its id stays unchanged and the update targets an existing
        // row.
        Federation origFederation = federationTestCollection.getByIndex(1);

        Federation updatedFederation=null;
        try {
            // The copy builder keeps the id and every field not set here, so only these fields
            // should differ after the update.
            updatedFederation = new FederationBuilder(origFederation)
                    .setLongName("updateTest")
                    .setDescription("update descr")
                    .setNotes("notes for the updated")
                    .setUrlsFromStrings(Arrays.asList("http://example.com/update","https://www.example.com/updatealso"))
                    .setFederatedWith("fed1")
                    .create();
        } catch (URISyntaxException e) {
            throw new RuntimeException("should not happen", e);
        }

        // Nothing is returned to check. Success is judged only by the read-back below.
        federationDao.update(updatedFederation);

        // Read with the original id, which the updated object shares.
        Federation actualUpdatedFederation = federationDao.findById(origFederation.getId()).create();
        System.out.println("Lookup updated federation (" + origFederation.getId() + ") result: " + actualUpdatedFederation);
        assertThat(actualUpdatedFederation, is(notNullValue()));
        assertThat(actualUpdatedFederation.getId(), is(equalTo(origFederation.getId())));

        federationTestCollection.assertSameButIgnoreUri(updatedFederation, actualUpdatedFederation);
    }
}
