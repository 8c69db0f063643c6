/*
 * Integration tests for the DAO that builds an experimenter GUI config from a list of GUI config
 * set ids, run against a PostgreSQL test database inside a started Dropwizard application. Class
 * setup installs a test clock, recreates every table, and builds a pooled data source, a JDBI
 * instance and an on-demand DAO from the application's configuration. Teardown releases them and
 * restores the clock. Before each test the static lock is taken and the fixture rows are reloaded,
 * and after each test the lock is released, so test methods never share a half-reset database.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfigBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.GuiConfigSetTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.JFedExperimenterGuiConfigTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.UserInfoTestCollection;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.util.Arrays;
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
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

public class JFedExperimenterGuiConfigDaoTest {
  /**
   * The class rule starts the application from the testing YAML before setUp runs, so setUp can
   * read the rule's configuration and environment.
   */
  @ClassRule public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
      new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");
  private static FedmonTestPostgresDB testPostgresDB;
  private static DBI jdbi;
  private static ManagedDataSource dataSource;
  private static JFedExperimenterGuiConfigDao jFedExperimenterGuiConfigDao;
  /**
   * Shared across instances and held from beforeEachMethod until afterEachMethod, so no two test
   * methods reload and use the database at the same time.
   */
  private static Lock lock = new ReentrantLock();

  private UserInfoTestCollection userInfoTestCollection;
  private GuiConfigSetTestCollection guiConfigSetTestCollection;
  private JFedExperimenterGuiConfigTestCollection jFedExperimenterGuiConfigTestCollection;

  @BeforeClass  public static void setUp() throws Exception {
    Clock.set(new Clock.DefaultTestTimeProvider());
    testPostgresDB = new FedmonTestPostgresDB(RULE);
    // Dropping before creating gives each run a fresh schema, even if an earlier run left tables
    // behind.
    testPostgresDB.dropAllTables();
    testPostgresDB.createAllTables();
    FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
    Environment environment = RULE.getEnvironment();
    DBIFactory factory = new DBIFactory();
    dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
    jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
    // An on-demand DAO takes a handle for each call instead of holding one open, which is why
    // tearDown hands it back through jdbi.close.
    jFedExperimenterGuiConfigDao = jdbi.onDemand(JFedExperimenterGuiConfigDao.class);
    assert jFedExperimenterGuiConfigDao!=null;
  }
  @AfterClass  public static void tearDown() throws Exception {
    assert testPostgresDB != null;
    testPostgresDB.close();
    jdbi.close(jFedExperimenterGuiConfigDao);
    // The lifecycle had already started when the pool was registered, so it is stopped here.
    dataSource.stop();
    dataSource = null;
    jdbi = null;
    jFedExperimenterGuiConfigDao = null;
    testPostgresDB = null;
    System.gc();
    // Puts back the clock replaced in setUp, so classes run later do not see the test time source.
    Clock.reset();
  }
  @Before  public void beforeEachMethod() throws SQLException {
    lock.lock();
    assert testPostgresDB != null;
    // Reloading the fixture rows before every test keeps each test independent of rows that
    // earlier tests read or changed.
    testPostgresDB.refillDB();
    assert jFedExperimenterGuiConfigDao != null;

    // New collections per test; the tests rely on index n of each collection describing the same
    // fixture entry as the rows just reloaded.
    jFedExperimenterGuiConfigTestCollection = new JFedExperimenterGuiConfigTestCollection();
    userInfoTestCollection = new UserInfoTestCollection();
    guiConfigSetTestCollection = new GuiConfigSetTestCollection();
  }
  @After  public void afterEachMethod() throws SQLException {
    lock.unlock();
  }

  @Test public void testGetConfig0() throws Exception {
    List<String> guiConfigSetIds = Arrays.asList("testA");
    // Guards the fixture: set testA must be the first GUI config set, or the expected config at
    // index 0 would not match.
    assert guiConfigSetIds.get(0).equals(guiConfigSetTestCollection.getByIndex(0).getId());

    assert jFedExperimenterGuiConfigDao!=null;
    JFedExperimenterGuiConfigBuilder actualBuilder = jFedExperimenterGuiConfigDao.getConfig(guiConfigSetIds);
    JFedExperimenterGuiConfig expected = jFedExperimenterGuiConfigTestCollection.getByIndex(0);

    // The expected config at index 0 carries the user at index 0, so the builder gets that user
    // before create is called.
    actualBuilder.setUser(userInfoTestCollection.getByIndex(0));

    JFedExperimenterGuiConfig actual = actualBuilder.create();

    System.out.println("testGetConfig 0 res = "+actual);
    assertThat(actual, is(notNullValue()));

    // Both precision arguments are IGNORE_URI, so URI differences do not fail the comparison; only
    // the field values must match.
    jFedExperimenterGuiConfigTestCollection.assertSame(actual, expected, CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.IGNORE_URI);
  }


  @Test public void testGetConfig1() throws Exception {
    List<String> guiConfigSetIds = Arrays.asList("testB");
    assert guiConfigSetIds.get(0).equals(guiConfigSetTestCollection.getByIndex(1).getId());
    // Set testB has neither bindable nor hidden servers, and the expected config below has both as
    // null too, so this case covers a set without server lists.
    assert guiConfigSetTestCollection.getByIndex(1).getBindableServers()==null;
    assert guiConfigSetTestCollection.getByIndex(1).getHideServers()==null;

    assert jFedExperimenterGuiConfigDao!=null;
    JFedExperimenterGuiConfigBuilder actualBuilder = jFedExperimenterGuiConfigDao.getConfig(guiConfigSetIds);
    JFedExperimenterGuiConfig expected = jFedExperimenterGuiConfigTestCollection.getByIndex(1);
    assert expected.getBindableServers()==null;
    assert expected.getHideServers()==null;

    actualBuilder.setUser(userInfoTestCollection.getByIndex(1));

    JFedExperimenterGuiConfig actual = actualBuilder.create();

    System.out.println("testGetConfig 1 res = "+actual);
    assertThat(actual, is(notNullValue()));

    jFedExperimenterGuiConfigTestCollection.assertSame(actual, expected, CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.IGNORE_URI);
  }

}
