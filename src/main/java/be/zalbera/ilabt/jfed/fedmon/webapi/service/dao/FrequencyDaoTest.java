/*
 * Integration tests for FrequencyDao's findById and findAll against a PostgreSQL test database.
 * The setup matches the other DAO tests: the class rule starts the application, setUp recreates
 * all tables and builds an on-demand DAO over a separately built pool, and each test refills the
 * rows under a static lock. Each test also gets a fresh FrequencyTestCollection holding the
 * expected objects. Each result is compared with its collection entry through the collection's
 * assertSameButIgnoreUri helper.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FrequencyTestCollection;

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

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

public class FrequencyDaoTest {

    /**
     * Starts the application once for this class from the same testing YAML that the other DAO
     * tests use.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>(
                    (Class) FedmonWebApiServiceApplication.class,
                    "../fedmon-webapi-service-TESTING.yml"
            );

    private static FedmonTestPostgresDB testPostgresDB;
    private static DBI jdbi;
    private static ManagedDataSource dataSource;
    private static FrequencyDao frequencyDao;


    /**
     * Static so that all test instances of this class share it; it is held from beforeEachMethod
     * until afterEachMethod.
     */
    private static Lock lock = new ReentrantLock();

    private FrequencyTestCollection frequencyTestCollection;

    @BeforeClass
    public static void setUp() throws Exception {
        // Reset by Clock.reset() in tearDown, because the setting is static.
        Clock.set(new Clock.DefaultTestTimeProvider());

        testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();

        final FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        final Environment environment = RULE.getEnvironment();

        final DBIFactory factory = new DBIFactory();
        // Kept in a static field so tearDown can stop the pool after the DAO is closed.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");

        frequencyDao = jdbi.onDemand(FrequencyDao.class);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        assert testPostgresDB != null;
        testPostgresDB.close();

        jdbi.close(frequencyDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        dataSource = null;

        jdbi = null;
        frequencyDao = null;
        testPostgresDB = null;
        System.gc();
        Clock.reset();
    }

    @Before
    public void beforeEachMethod() throws SQLException {
        lock.lock();
        assert testPostgresDB != null;

        // Restores the frequency rows before every test so the expected collection matches the
        // table.
        testPostgresDB.refillDB();

        frequencyTestCollection = new FrequencyTestCollection();
    }

    @After
    public void afterEachMethod() throws SQLException {
        lock.unlock();
    }

    @Test
    public void testFindById1() throws Exception {
        // testFindById1 checks index 0; the test names count from 1 while the indices count from
        // 0.
        final Frequency expectedFrequency = frequencyTestCollection.getByIndex(0);
        final Frequency actualFrequency = frequencyDao.findById(expectedFrequency.getId());

        frequencyTestCollection.assertSameButIgnoreUri(actualFrequency, expectedFrequency);
    }

    @Test
    public void testFindById2() throws Exception {
        final Frequency expectedFrequency = frequencyTestCollection.getByIndex(1);
        final Frequency actualFrequency = frequencyDao.findById(expectedFrequency.getId());

        frequencyTestCollection.assertSameButIgnoreUri(actualFrequency, expectedFrequency);
    }

    @Test
    public void testFindById3() throws Exception {
        final Frequency expectedFrequency = frequencyTestCollection.getByIndex(2);
        final Frequency actualFrequency = frequencyDao.findById(expectedFrequency.getId());

        frequencyTestCollection.assertSameButIgnoreUri(actualFrequency, expectedFrequency);
    }

    @Test
    public void testFindAll() throws Exception {
        final List<Frequency> res = frequencyDao.findAll();

        System.out.println("testFindAll res = " + res);

        // The number of rows must equal the collection size, so a missing row or an extra row
        // fails here before the per-row checks.
        assertThat(res, hasSize(frequencyTestCollection.getSize()));

        for (final Frequency resFrequency : res) {
            assertThat(resFrequency, is(notNullValue()));
            // getById looks each returned id up in the collection, and the next assertion fails
            // for any id the collection does not hold.
            final Frequency origFrequency = frequencyTestCollection.getById(resFrequency.getId());
            assertThat(origFrequency, is(notNullValue()));
            frequencyTestCollection.assertSameButIgnoreUri(resFrequency, origFrequency);
        }
    }
}
