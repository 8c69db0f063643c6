/*
 * Integration test for JFedUserStatisticsDao, run against the Postgres test database of a
 * Dropwizard test app. Class setup rebuilds the schema once and binds an on-demand DAO. Before
 * each test, the seed data is refilled under a shared lock. Each test logs four extra user config
 * requests through the DAO, then reads weekly buckets back and checks the bucket start, the login
 * count and the unique users. Teardown releases the DAO, stops the pool and restores the clock.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.UserInfoTestCollection;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

/**
 * Checks that JFedUserStatisticsDao aggregates logged user config requests into time buckets.
 */
public class jFedUserStatisticsDaoTest {

    // RULE must be public:
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class,
                    "../fedmon-webapi-service-TESTING.yml", new ConfigOverride[0]);

    @SuppressWarnings("WeakerAccess")
    private static FedmonTestPostgresDB testPostgresDB;

    /**
     * These statics are shared by every test; they are set in setUp and cleared in tearDown.
     */
    private static DBI jdbi;
    private static ManagedDataSource dataSource;
    private static JFedUserStatisticsDao jFedUserStatisticsDao;

    /**
     * This is static, so all instances share it; each test holds it from beforeEachMethod until
     * afterEachMethod.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Built fresh per test, so a test cannot change the extras that the next test logs.
     */
    private UserInfoTestCollection userInfoTestCollection;


    @BeforeClass
    public static void setUp() throws Exception {
        // Set before any DB work and undone by Clock.reset() in tearDown.
        Clock.set(new Clock.DefaultTestTimeProvider());

        testPostgresDB = new FedmonTestPostgresDB(RULE);
        // Drop then create, so the schema starts empty whatever an earlier run left behind.
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();

        FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        Environment environment = RULE.getEnvironment();
        DBIFactory factory = new DBIFactory();
        // The pool is built first and passed to the factory, so tearDown can stop it directly.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");

        // With onDemand, jDBI opens and releases a handle for each DAO call.
        jFedUserStatisticsDao = jdbi.onDemand(JFedUserStatisticsDao.class);
        assert jFedUserStatisticsDao != null;
    }

    @AfterClass
    public static void tearDown() throws Exception {
        assert testPostgresDB != null;
        testPostgresDB.close();
        assert jFedUserStatisticsDao != null;
        jdbi.close(jFedUserStatisticsDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        dataSource = null;

        jdbi = null;
        jFedUserStatisticsDao = null;
        testPostgresDB = null;
        System.gc();

        Clock.reset();
    }

    @Before
    public void beforeEachMethod() throws SQLException {
        //synchronise on DB access: decides when a test can start, avoids parallel testing
        lock.lock();

        assert testPostgresDB != null;
        // Both tests log the same four requests and expect a login count of exactly 4, so this
        // reset must leave no requests from the other test.
        testPostgresDB.refillDB();

        userInfoTestCollection = new UserInfoTestCollection();
    }

    @After
    public void afterEachMethod() throws SQLException {
        // Runs even when the test fails, so the lock is released.
        lock.unlock();
    }

    @Test
    public void testStatistics() throws Exception {
        for (UserInfo ui : userInfoTestCollection.getExtra()) {
            // This overload takes no instant, so the test expects the rows to fall in the current
            // week's bucket.
            jFedUserStatisticsDao.logUserConfigRequest(ui);
        }

        final Instant now = Instant.now();
        // The single bucket's start must equal the current instant truncated to its week.
        final Instant weekStart = JFedUserStatisticsDao.truncateTo(now, ChronoUnit.WEEKS);

        // Asks for weekly buckets covering the last 30 weeks; only weeks that hold logged requests
        // appear.
        List<JFedUserStatisticsDao.AggUserStatistics> actual = jFedUserStatisticsDao.get(30, ChronoUnit.WEEKS);

        //the added requests should in total form 1 week, so only 1 bucket should come out:
        assertThat(actual, hasSize(1));
        JFedUserStatisticsDao.AggUserStatistics s = actual.get(0);

        assertThat(s.getBucketStart(), equalTo(weekStart));

        //there were 4 requests in userInfoTestCollection.getExtra():
        assertThat(s.getLoginCount(), equalTo(4));
        // 4 requests but 3 unique users, so one user appears twice among the extras.
        assertThat(s.getUniqueUsers(), equalTo(3));


        System.out.println("s=" + s);
    }

    @Test
    public void testStatisticsWithLoginInstant() throws Exception {
        // Fourteen days back is two weeks ago, well inside the 30-week window, so the rows are
        // still returned, in an earlier week than now.
        final Instant login = Instant.now().minus(14, ChronoUnit.DAYS);
        for (UserInfo ui : userInfoTestCollection.getExtra()) {
            jFedUserStatisticsDao.logUserConfigRequest(ui, login);
        }

        List<JFedUserStatisticsDao.AggUserStatistics> actual = jFedUserStatisticsDao.get(30, ChronoUnit.WEEKS);

        assertThat(actual, hasSize(1));
        // The bucket follows the given login instant, not the time of the call; a login on a
        // Wednesday two weeks back maps to the start of that earlier week.
        assertThat(actual.get(0).getBucketStart(), equalTo(JFedUserStatisticsDao.truncateTo(login, ChronoUnit.WEEKS)));
        assertThat(actual.get(0).getLoginCount(), equalTo(4));
    }
}
