/*
 * Integration test of SpeaksForCredentialDao against the database configured in
 * jfed-rest-api-TESTING.yml, with the application started once for the class by the rule. setUp
 * rebuilds the schema through TestDB, fills it, and builds its own data source, JDBI and on-demand
 * DAO. tearDown releases them. Each test takes a shared lock, refills the database and gets fresh
 * fixtures. The tests upsert fixtures and read them back by speaker and speakingFor. Together they
 * expect the upsert on a duplicate pair to keep the credential with the later expire, whichever
 * order it arrives in, and leave rows for other pairs alone.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.restapi.JFedRestApiApplication;
import be.zalbera.ilabt.jfed.restapi.JFedRestApiConfiguration;
import be.zalbera.ilabt.jfed.restapi.TestDB;
import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredential;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.time.Clock;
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
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

public class SpeaksForCredentialDaoTest {
    @ClassRule
    public static final DropwizardAppRule<JFedRestApiConfiguration> RULE =
            new DropwizardAppRule<>(JFedRestApiApplication.class, "../jfed-rest-api-TESTING.yml");

    private static Clock clock;
    private static TestDB testDB;
    private static DBI jdbi;
    private static ManagedDataSource dataSource;
    private static SpeaksForCredentialDao speaksForCredentialDao;
    /**
     * Static, so all test methods of this class share it; it is locked in beforeEachMethod and
     * unlocked in afterEachMethod, which keeps one test's refill from overlapping another's
     * queries within this JVM.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Rebuilt before every test, so its expiry timestamps are computed from the clock at that
     * moment and lie in the future.
     */
    private SpeaksForCredentialTestCollection speaksForCredentialTestCollection;

    @BeforeClass
    public static void setUp() throws Exception {
        clock = Clock.systemDefaultZone();
        testDB = new TestDB(RULE);
        // Drop, then migrate, then clear and fill: the schema comes only from the migrations, and
        // the data comes only from the scripts.
        testDB.dropAllTables();
        testDB.syncTableStructure();
        testDB.refillDB();

        final JFedRestApiConfiguration configuration = RULE.getConfiguration();
        final Environment environment = RULE.getEnvironment();
        DBIFactory factory = new DBIFactory();
        // This pool is created here, apart from any the application builds, and is stopped in
        // tearDown; "postgresql" is the name given to it and to the DBI.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
        // An on-demand DAO obtains a handle for each call and releases it afterwards, so the tests
        // never open one themselves.
        speaksForCredentialDao = jdbi.onDemand(SpeaksForCredentialDao.class);
        assert speaksForCredentialDao != null;
    }

    @AfterClass
    public static void tearDown() throws Exception {
        assert testDB != null;
        jdbi.close(speaksForCredentialDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        dataSource = null;
        jdbi = null;
        speaksForCredentialDao = null;
        testDB = null;
        System.gc();
    }

    @Before
    public void beforeEachMethod() throws SQLException {
        // The lock is held until afterEachMethod. JUnit 4 still runs @After methods when a @Before
        // method throws, so a failed refill does not leave it locked.
        lock.lock();
        assert testDB != null;
        // Refilling per test removes rows upserted by earlier tests.
        testDB.refillDB();
        assert speaksForCredentialDao != null;

        this.speaksForCredentialTestCollection = new SpeaksForCredentialTestCollection(clock);
    }

    @After
    public void afterEachMethod() throws SQLException {
        lock.unlock();
    }


    @Test
    public void testInsertAndFind0() throws Exception {
        assert speaksForCredentialDao != null;
        final SpeaksForCredential expected = speaksForCredentialTestCollection.getByIndex(0);

        speaksForCredentialDao.upsert(expected);

        // Lookup is by the speaker and speakingFor pair, and assertSame then checks all four
        // fields, including expire and XML.
        final SpeaksForCredential actual = speaksForCredentialDao.find(expected.getSpeaker(), expected.getSpeakingFor());
        System.out.println("testFind0 res = " + actual);
        assertThat(actual, is(notNullValue()));
        speaksForCredentialTestCollection.assertSame(actual, expected);
    }
    @Test
    public void testInsertAndFind1() throws Exception {
        assert speaksForCredentialDao != null;
        final SpeaksForCredential expected = speaksForCredentialTestCollection.getByIndex(1);

        speaksForCredentialDao.upsert(expected);

        final SpeaksForCredential actual = speaksForCredentialDao.find(expected.getSpeaker(), expected.getSpeakingFor());
        System.out.println("testFind1 res = " + actual);
        assertThat(actual, is(notNullValue()));
        speaksForCredentialTestCollection.assertSame(actual, expected);
    }
    @Test
    public void testInsertAndFind2() throws Exception {
        assert speaksForCredentialDao != null;
        final SpeaksForCredential expected = speaksForCredentialTestCollection.getByIndex(2);

        speaksForCredentialDao.upsert(expected);

        final SpeaksForCredential actual = speaksForCredentialDao.find(expected.getSpeaker(), expected.getSpeakingFor());
        System.out.println("testFind2 res = " + actual);
        assertThat(actual, is(notNullValue()));
        speaksForCredentialTestCollection.assertSame(actual, expected);
    }
    @Test
    public void testInsertAndFind3() throws Exception {
        assert speaksForCredentialDao != null;
        final SpeaksForCredential expected = speaksForCredentialTestCollection.getByIndex(3);

        speaksForCredentialDao.upsert(expected);

        final SpeaksForCredential actual = speaksForCredentialDao.find(expected.getSpeaker(), expected.getSpeakingFor());
        System.out.println("testFind3 res = " + actual);
        assertThat(actual, is(notNullValue()));
        speaksForCredentialTestCollection.assertSame(actual, expected);
    }

    @Test
    public void testInsertAndUpsert1() throws Exception {
        assert speaksForCredentialDao != null;
        final SpeaksForCredential expectedFirst = speaksForCredentialTestCollection.getByIndex(0);
        final SpeaksForCredential expectedAfter = speaksForCredentialTestCollection.getByIndex(2);

        speaksForCredentialDao.upsert(expectedFirst);
        final SpeaksForCredential actualFirst = speaksForCredentialDao.find(expectedFirst.getSpeaker(), expectedFirst.getSpeakingFor());
        assertThat(actualFirst, is(notNullValue()));
        speaksForCredentialTestCollection.assertSame(actualFirst, expectedFirst);

        speaksForCredentialDao.upsert(expectedAfter);
        final SpeaksForCredential actualAfter = speaksForCredentialDao.find(expectedAfter.getSpeaker(), expectedAfter.getSpeakingFor());
        assertThat(actualAfter, is(notNullValue()));
        speaksForCredentialTestCollection.assertSame(actualAfter, expectedAfter);
    }

    @Test
    public void testInsertAndUpsert2() throws Exception {
        assert speaksForCredentialDao != null;
        final SpeaksForCredential expectedFirst = speaksForCredentialTestCollection.getByIndex(2);
        final SpeaksForCredential secondUpsert = speaksForCredentialTestCollection.getByIndex(0);
        final SpeaksForCredential expectedAfter = expectedFirst; // not secondUpsert! because key is the same

        speaksForCredentialDao.upsert(expectedFirst);
        final SpeaksForCredential actualFirst = speaksForCredentialDao.find(expectedFirst.getSpeaker(), expectedFirst.getSpeakingFor());
        assertThat(actualFirst, is(notNullValue()));
        speaksForCredentialTestCollection.assertSame(actualFirst, expectedFirst);

        speaksForCredentialDao.upsert(secondUpsert);
        final SpeaksForCredential actualAfter = speaksForCredentialDao.find(secondUpsert.getSpeaker(), secondUpsert.getSpeakingFor());
        assertThat(actualAfter, is(notNullValue()));
        speaksForCredentialTestCollection.assertSame(actualAfter, expectedAfter);
    }

    @Test
    public void testInsertAndUpsertOther1() throws Exception {
        assert speaksForCredentialDao != null;
        final SpeaksForCredential expectedFirst = speaksForCredentialTestCollection.getByIndex(0);

        speaksForCredentialDao.upsert(expectedFirst);
        final SpeaksForCredential actualFirst = speaksForCredentialDao.find(expectedFirst.getSpeaker(), expectedFirst.getSpeakingFor());
        assertThat(actualFirst, is(notNullValue()));
        speaksForCredentialTestCollection.assertSame(actualFirst, expectedFirst);

        // insert other
        speaksForCredentialDao.upsert(speaksForCredentialTestCollection.getByIndex(1));
        speaksForCredentialDao.upsert(speaksForCredentialTestCollection.getByIndex(3));

        final SpeaksForCredential actualAfter = speaksForCredentialDao.find(expectedFirst.getSpeaker(), expectedFirst.getSpeakingFor());
        assertThat(actualAfter, is(notNullValue()));
        speaksForCredentialTestCollection.assertSame(actualAfter, expectedFirst);
    }


}
