/*
 * Integration tests for UserConfigSetMappingDao against a PostgreSQL database reached through the
 * Dropwizard application rule. Class setup points the clock at a test time provider, rebuilds all
 * tables, and builds a data source, a JDBI instance and an on-demand DAO that every test shares;
 * class teardown releases them. Before each test a static lock is taken and the database is
 * refilled, so each test starts from the same rows. Rows read back through findAll are matched to
 * UserConfigSetMappingTestCollection with findInTestCollection and compared field by field.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserConfigSetMapping;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserConfigSetMappingBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.GuiConfigSetTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.UserConfigSetMappingTestCollection;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

public class UserConfigSetMappingDaoTest {

    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class,
                    "../fedmon-webapi-service-TESTING.yml", new ConfigOverride[0]);

    @SuppressWarnings("WeakerAccess")
    private static FedmonTestPostgresDB testPostgresDB;

    /**
     * Static so the JDBI instance, pool and DAO built once in setUp are shared by all tests and
     * released in tearDown.
     */
    private static DBI jdbi;
    private static ManagedDataSource dataSource;
    private static UserConfigSetMappingDao userConfigSetMappingDao;

    /**
     * Shared by all test instances; it is held from beforeEachMethod until afterEachMethod, so two
     * tests never work on the database at the same time.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Rebuilt in beforeEachMethod, so each test gets fresh instances.
     */
    private GuiConfigSetTestCollection guiConfigSetTestCollection;
    private UserConfigSetMappingTestCollection userConfigSetMappingTestCollection;

    @BeforeClass
    public static void setUp() throws Exception {
        // Set before any database work so that time read through Clock comes from the test
        // provider for the whole class; tearDown undoes this with Clock.reset.
        Clock.set(new Clock.DefaultTestTimeProvider());

        testPostgresDB = new FedmonTestPostgresDB(RULE);
        // Dropping before creating gives a fresh schema even if an earlier run left tables behind;
        // rows are loaded per test in beforeEachMethod.
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();

        FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        Environment environment = RULE.getEnvironment();
        DBIFactory factory = new DBIFactory();
        // The pool is built here rather than inside DBIFactory so the test keeps a reference and
        // can stop it in tearDown.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");

        // An on-demand DAO opens and closes its own handle for each call, so this one instance can
        // serve all tests.
        userConfigSetMappingDao = jdbi.onDemand(UserConfigSetMappingDao.class);
        assert userConfigSetMappingDao != null;
    }

    @AfterClass
    public static void tearDown() throws Exception {
        assert testPostgresDB != null;
        testPostgresDB.close();
        // Closes the DAO before its pool is stopped below.
        jdbi.close(userConfigSetMappingDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        // Clearing the static references and requesting garbage collection lets these objects be
        // released before another test class runs in the same JVM.
        dataSource = null;

        jdbi = null;
        userConfigSetMappingDao = null;
        testPostgresDB = null;
        System.gc();

        Clock.reset();
    }

    @Before
    public void beforeEachMethod() throws SQLException {
        //synchronise on DB access: decides when a test can start, avoids parallel testing
        lock.lock();

        assert testPostgresDB != null;
        // The tests below assume that after this call the table holds exactly the rows of
        // UserConfigSetMappingTestCollection, so inserts and deletes made by earlier tests are not
        // visible.
        testPostgresDB.refillDB();
        assert userConfigSetMappingDao != null;

        guiConfigSetTestCollection = new GuiConfigSetTestCollection();
        userConfigSetMappingTestCollection = new UserConfigSetMappingTestCollection();
    }

    @After
    public void afterEachMethod() throws SQLException {
        // JUnit runs @After on the same thread as @Before, which ReentrantLock needs for unlock,
        // and runs it even when the test fails, so the lock is always released.
        lock.unlock();
    }

    @Test
    public void testGetGuiConfigSetIdFromUserUrn0() {
        // The comparison uses actual.equals(expected), so it only passes if the DAO returns a List
        // holding exactly these ids in this order.
        Collection<String> actual = userConfigSetMappingDao.getGuiConfigSetIdFromUserUrn("example.com", "anyuser");
        List<String> expected = Arrays.asList("testA");
        assertThat(actual, is(equalTo(expected)));
    }

    @Test
    public void testGetGuiConfigSetIdFromUserUrn1() {
        Collection<String> actual = userConfigSetMappingDao.getGuiConfigSetIdFromUserUrn("2.example.com", "anyotheruser");
        List<String> expected = Arrays.asList("testB");
        assertThat(actual, is(equalTo(expected)));
    }

    @Test
    public void testGetGuiConfigSetIdFromUserUrn2success() {
        Collection<String> actual = userConfigSetMappingDao.getGuiConfigSetIdFromUserUrn("3.example.com", "user0aok");
        List<String> expected = Arrays.asList("testC");
        assertThat(actual, is(equalTo(expected)));
    }
    @Test
    public void testGetGuiConfigSetIdFromUserUrn2fail() {
        // Same domain as the success case but a different username; no row matches, so an empty
        // list is expected, not null.
        Collection<String> actual = userConfigSetMappingDao.getGuiConfigSetIdFromUserUrn("3.example.com", "user8blaok");
        List<String> expected = Collections.emptyList();
        assertThat(actual, is(equalTo(expected)));
    }


    /**
     * Linear search by equals. It returns the fixture instance rather than the argument, so
     * assertSameDetails compares against the expected values; it returns null when no fixture
     * equals m.
     */
    @Nullable
    public UserConfigSetMapping findInTestCollection(UserConfigSetMapping m) {
        for (UserConfigSetMapping cur : userConfigSetMappingTestCollection.getAll()) {
            if (cur.equals(m))
                return cur;
        }
        return null;
    }

    @Test
    public void testFindAll() throws Exception {
        List<UserConfigSetMapping> res = userConfigSetMappingDao.findAll();
        System.out.println("testFindAll res = " + res);

        // The size match together with every row being found in the collection shows that nothing
        // was added to or dropped from the fixtures.
        assertThat(res, hasSize(userConfigSetMappingTestCollection.getSize()));

        //Check if the elements in the test DB are still correct:
        for (UserConfigSetMapping resUserConfigSetMapping : res) {
            assertThat(resUserConfigSetMapping, is(notNullValue()));
            UserConfigSetMapping origUserConfigSetMapping = findInTestCollection(resUserConfigSetMapping);
            assertThat(origUserConfigSetMapping, is(notNullValue()));
            userConfigSetMappingTestCollection.assertSameDetails(resUserConfigSetMapping, origUserConfigSetMapping);
        }
    }

    @Test
    public void testInsert1() throws Exception {
        // The loop below relies on the inserted row being unequal to every fixture row.
        UserConfigSetMapping newUserConfigSetMapping = new UserConfigSetMappingBuilder().setConfigSetId("testB").setUserUrnTla("some_new_tla").setUsernameRegex("noregex").create();
        userConfigSetMappingDao.insert(newUserConfigSetMapping);

        List<UserConfigSetMapping> res = userConfigSetMappingDao.findAll();
        System.out.println("testInsert findAll after insert = " + res);
        assertThat(res, hasSize(userConfigSetMappingTestCollection.getSize() + 1));

        //Check if the elements in the test DB are still correct:
        for (UserConfigSetMapping resUserConfigSetMapping : res) {
            assertThat(resUserConfigSetMapping, is(notNullValue()));
            UserConfigSetMapping origUserConfigSetMapping = findInTestCollection(resUserConfigSetMapping);
            // The one row with no fixture match is checked against the inserted mapping. Nulling
            // it afterwards makes a second unmatched row fail the notNullValue assertion. For
            // example, 4 fixtures plus 1 insert give 5 rows: four match fixtures and one falls
            // through here.
            if (origUserConfigSetMapping == null) {
                origUserConfigSetMapping = newUserConfigSetMapping;
                newUserConfigSetMapping = null;
            }
            assertThat(origUserConfigSetMapping, is(notNullValue()));
            userConfigSetMappingTestCollection.assertSameDetails(resUserConfigSetMapping, origUserConfigSetMapping);
        }
    }

    @Test
    public void testInsert2() throws Exception {
        UserConfigSetMapping baseUserConfigSetMapping = userConfigSetMappingTestCollection.getByIndex(1);
        // Copies the config set id and TLA of fixture index 1 and changes only the regex, so the
        // insert must succeed for a row that differs from an existing one only in its regex.
        UserConfigSetMapping newUserConfigSetMapping = new UserConfigSetMappingBuilder().setConfigSetId(baseUserConfigSetMapping.getConfigSetId()).setUserUrnTla(baseUserConfigSetMapping.getUserUrnTla()).setUsernameRegex("anotherregex").create();
        userConfigSetMappingDao.insert(newUserConfigSetMapping);

        List<UserConfigSetMapping> res = userConfigSetMappingDao.findAll();
        System.out.println("testInsert findAll after insert = " + res);
        assertThat(res, hasSize(userConfigSetMappingTestCollection.getSize() + 1));

        //Check if the elements in the test DB are still correct:
        for (UserConfigSetMapping resUserConfigSetMapping : res) {
            assertThat(resUserConfigSetMapping, is(notNullValue()));
            UserConfigSetMapping origUserConfigSetMapping = findInTestCollection(resUserConfigSetMapping);
            // Same one-shot fallback as in testInsert1: only one unmatched row is accepted.
            if (origUserConfigSetMapping == null) {
                origUserConfigSetMapping = newUserConfigSetMapping;
                newUserConfigSetMapping = null;
            }
            assertThat(origUserConfigSetMapping, is(notNullValue()));
            userConfigSetMappingTestCollection.assertSameDetails(resUserConfigSetMapping, origUserConfigSetMapping);
        }
    }

    @Test
    public void testDelete() throws Exception {
        UserConfigSetMapping deletedUserConfigSetMapping = userConfigSetMappingTestCollection.getByIndex(1);
        System.out.println("testDelete findAll before delete = " + userConfigSetMappingDao.findAll());
        System.out.println("testDelete to delete = " + deletedUserConfigSetMapping);

        // The delete must report exactly one affected row for the fixture at index 1.
        int nrDeleted = userConfigSetMappingDao.delete(deletedUserConfigSetMapping);
        assertThat(nrDeleted, is(1));

        List<UserConfigSetMapping> res = userConfigSetMappingDao.findAll();
        System.out.println("testDelete findAll after delete = " + res);
        assertThat(res, hasSize(userConfigSetMappingTestCollection.getSize() - 1));

        //Check if the elements in the test DB are still correct:
        for (UserConfigSetMapping resUserConfigSetMapping : res) {
            assertThat(resUserConfigSetMapping, is(notNullValue()));
            UserConfigSetMapping origUserConfigSetMapping = findInTestCollection(resUserConfigSetMapping);
            assertThat(origUserConfigSetMapping, is(notNullValue()));

            // Checks that the deleted row is no longer returned. Together with the size check, 4
            // fixtures must leave 3 rows, none of them equal to the deleted one.
            assertThat(resUserConfigSetMapping, is(not(equalTo(deletedUserConfigSetMapping))));
            userConfigSetMappingTestCollection.assertSameDetails(resUserConfigSetMapping, origUserConfigSetMapping);
        }
    }
}
