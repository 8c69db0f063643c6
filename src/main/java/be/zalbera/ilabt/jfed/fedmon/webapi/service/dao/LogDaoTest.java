/*
 * Integration tests for LogDao against a PostgreSQL test database inside a started Dropwizard
 * application. They cover reading log rows by id, inserting a row, updating stop time, complete
 * flag, result and task, and reading and appending log content with its media type. Class setup
 * installs a test clock, recreates all tables and builds the data source, JDBI instance and DAO;
 * teardown closes them and restores the clock. Each test holds the static lock and starts from
 * freshly reloaded fixture rows. Several tests first change a row with raw SQL to set up the case
 * they check.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.LogTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestClock;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.glassfish.jersey.internal.util.Base64;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

public class LogDaoTest {
  @ClassRule public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
      new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");
  private static FedmonTestPostgresDB testPostgresDB;
  private static DBI jdbi;
  private static ManagedDataSource dataSource;
  private static LogDao logDao;
  /**
   * Held from beforeEachMethod to afterEachMethod, so test methods never reload or use the shared
   * database at the same time.
   */
  private static Lock lock = new ReentrantLock();

  private LogTestCollection logTestCollection;

  @BeforeClass  public static void setUp() throws Exception {
    Clock.set(new Clock.DefaultTestTimeProvider());
    testPostgresDB = new FedmonTestPostgresDB(RULE);
    // Dropping before creating gives each run a fresh schema regardless of what an earlier run
    // left.
    testPostgresDB.dropAllTables();
    testPostgresDB.createAllTables();
    FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
    Environment environment = RULE.getEnvironment();
    DBIFactory factory = new DBIFactory();
    dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
    jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
    // Built directly on the JDBI instance rather than through onDemand, and closed through its own
    // close method in tearDown.
    logDao = new LogDao(jdbi);
  }
  @AfterClass  public static void tearDown() throws Exception {
    assert testPostgresDB != null;
    testPostgresDB.close();
    logDao.close();
    // The lifecycle had already started when the pool was registered, so it is stopped here.
    dataSource.stop();
    dataSource = null;
    jdbi = null;
    logDao = null;
    testPostgresDB = null;
    System.gc();
    // Restores the clock replaced in setUp so later test classes do not see the test time source.
    Clock.reset();
  }
  @Before  public void beforeEachMethod() throws SQLException {
    lock.lock();
    assert testPostgresDB != null;
    // Reloading before every test undoes inserts, updates and appends made by the previous one.
    testPostgresDB.refillDB();

    // The tests rely on index n of the collection describing the same fixture row that refillDB
    // just loaded.
    logTestCollection = new LogTestCollection();
  }
  @After  public void afterEachMethod() throws SQLException {
    lock.unlock();
  }

  @Test public void testGetById1() throws Exception {
    Log expectedLog = logTestCollection.getByIndex(0);
    Log actualLog = logDao.getById(expectedLog.getId());
    // URIs are ignored, so only the stored fields are compared with the fixture.
    logTestCollection.assertSameButIgnoreUri(actualLog, expectedLog);
  }
  @Test public void testGetById2() throws Exception {
    Log expectedLog = logTestCollection.getByIndex(1);
    Log actualLog = logDao.getById(expectedLog.getId());
    logTestCollection.assertSameButIgnoreUri(actualLog, expectedLog);
  }

  @Test public void testInsert() throws Exception {
    // Result, task and stop time are null, so the new row references no other fixture row.
    LogBuilder newLog = new LogBuilder().setStartTime(TestClock.get().getOffsetMinutes(44L)).setComplete(false).setName("testadd.html").setLive(false).setResult(null).setTask(null).setMediaType(Log.LogMediaType.HTML).setStopTime(null);
    Long newLogId = logDao.insert(newLog.create());
    // 200 is the id the database hands out right after refillDB, so it depends on the id sequence
    // state the fixture leaves behind; changing fixture ids can break this assertion.
    assertThat(newLogId, is(equalTo(200L)));

    // Expected is the inserted log plus the generated id and size 0, since insert stores no
    // content bytes.
    Log expectedLog = new LogBuilder(newLog.create()).setId(newLogId).setSize(0L).create(); //content is not inserted here!
    Log actualLog = logDao.getById(expectedLog.getId());
    logTestCollection.assertSameButIgnoreUri(actualLog, expectedLog);
  }


  @Test public void testUpdateFields1a() throws Exception {
    Log origLog = logTestCollection.getByIndex(0);
    // Clearing complete on row 0 first means updateFields acts on an unfinished log;
    // testUpdateFields1b runs the same update without this step and expects the same outcome.
    testPostgresDB.executeStatement("UPDATE log SET complete=false WHERE id=0");
    // Arguments are id, stop time, complete, result id and task id, matching the setters used for
    // the expected log; the test clock offset of 33 minutes becomes the stop time.
    logDao.updateFields(origLog.getId(), TestClock.get().getOffsetMinutes(33L), true, 2L, 2L);
    Log expectedLog = new LogBuilder(origLog).setStopTime(TestClock.get().getOffsetMinutes(33L)).setComplete(true).setResultId(2L).setTaskId(2L).create();
    Log actualLog = logDao.getById(expectedLog.getId());
    logTestCollection.assertSameButIgnoreUri(actualLog, expectedLog);
  }

  @Test public void testUpdateFields1b() throws Exception {
    Log origLog = logTestCollection.getByIndex(0);
    // The expected log comes only from the fixture copy, so building it before the update does not
    // change what is compared.
    Log expectedLog = new LogBuilder(origLog).setComplete(true).setResultId(2L).setTaskId(2L).setStopTime(TestClock.get().getOffsetMinutes(33L)).create();
    logDao.updateFields(origLog.getId(), TestClock.get().getOffsetMinutes(33L), true, 2L, 2L);
    Log actualLog = logDao.getById(origLog.getId());
    logTestCollection.assertSameButIgnoreUri(actualLog, expectedLog);
  }

  @Test public void testUpdateFields2() throws Exception {
    Log origLog = logTestCollection.getByIndex(1);
    // Result 2 and task 3 differ, so a mix-up of the result and task columns would fail here,
    // while the 2, 2 cases above would not catch it.
    logDao.updateFields(origLog.getId(), TestClock.get().getOffsetMinutes(44L), true, 2L, 3L);
    Log expectedLog = new LogBuilder(origLog).setStopTime(TestClock.get().getOffsetMinutes(44L)).setComplete(true).setResultId(2L).setTaskId(3L).create();
    Log actualLog = logDao.getById(expectedLog.getId());
    logTestCollection.assertSameButIgnoreUri(actualLog, expectedLog);
  }

  @Test public void testGetContent1() throws Exception {
    Log log = logTestCollection.getByIndex(0);
    String expectedLogContent = logTestCollection.getContent0();
    LogDao.ContentAndType contentAndType = logDao.getContentById(log.getId());

    assertThat(contentAndType, is(notNullValue()));
    assertThat(contentAndType.getMediaType(), is(notNullValue()));
    assertThat(contentAndType.getMediaType(), is(equalTo(log.getMediaType())));

    byte[] actualLogContentBytes = contentAndType.getContent();
    assertThat(actualLogContentBytes, is(notNullValue()));

    // Content comes back as raw bytes, so it is decoded as UTF-8 before comparing with the fixture
    // string.
    String actualLogContent = new String(actualLogContentBytes, Charset.forName("UTF-8"));
    assertThat(actualLogContent, is(equalTo(expectedLogContent)));
  }

  @Test public void testGetContent2() throws Exception {
    Log log = logTestCollection.getByIndex(1);
    LogDao.ContentAndType contentAndType = logDao.getContentById(log.getId());

    assertThat(contentAndType, is(notNullValue()));
    assertThat(contentAndType.getMediaType(), is(notNullValue()));
    assertThat(contentAndType.getMediaType(), is(equalTo(log.getMediaType())));

    byte[] actualLogContentBytes = contentAndType.getContent();
    assertThat(actualLogContentBytes, is(notNullValue()));
    assertThat(actualLogContentBytes.length, is(equalTo(0))); //content starts as a 0-byte row
  }

  @Test public void testAppendContent1a() throws Exception {
    // Row 0 is marked incomplete before appending; testAppendContent1b runs without this step and
    // expects the content to stay as it was.
    testPostgresDB.executeStatement("UPDATE log SET complete=false WHERE id=0");
    Log log = logTestCollection.getByIndex(0);
    String appendedString = "Another line added for test1";
    Base64.encodeAsString(appendedString);
    InputStream appendedIS = new ByteArrayInputStream( appendedString.getBytes( Charset.forName("UTF-8") ));
    // The media type is passed by its enum name alongside the byte stream.
    logDao.appendContent(log.getId(), appendedIS, log.getMediaType().name());

    // Appending concatenates bytes, so the expected content is the old content followed directly
    // by the new string, with no separator.
    String expectedLogContent = logTestCollection.getContent0() + appendedString;

    LogDao.ContentAndType contentAndType = logDao.getContentById(log.getId());

    assertThat(contentAndType, is(notNullValue()));
    assertThat(contentAndType.getMediaType(), is(notNullValue()));
    assertThat(contentAndType.getMediaType(), is(equalTo(log.getMediaType())));

    byte[] actualLogContentBytes = contentAndType.getContent();
    assertThat(actualLogContentBytes, is(notNullValue()));
    String actualLogContent = new String(actualLogContentBytes, Charset.forName("UTF-8"));

    assertThat(actualLogContent, is(equalTo(expectedLogContent)));
  }
  @Test public void testAppendContent1b() throws Exception {
    Log log = logTestCollection.getByIndex(0);
    String appendedString = "Another line added for test1";
    Base64.encodeAsString(appendedString);
    InputStream appendedIS = new ByteArrayInputStream( appendedString.getBytes( Charset.forName("UTF-8") ));
    // Row 0 is left as the fixture loads it, without the complete=false update of
    // testAppendContent1a, and the assertions below expect this append to change nothing.
    logDao.appendContent(log.getId(), appendedIS, log.getMediaType().name());

    LogDao.ContentAndType contentAndType = logDao.getContentById(log.getId());

    assertThat(contentAndType, is(notNullValue()));
    assertThat(contentAndType.getMediaType(), is(notNullValue()));
    assertThat(contentAndType.getMediaType(), is(equalTo(log.getMediaType())));

    byte[] actualLogContentBytes = contentAndType.getContent();
    assertThat(actualLogContentBytes, is(notNullValue()));
    String actualLogContent = new String(actualLogContentBytes, Charset.forName("UTF-8"));
    String expectedLogContent = logTestCollection.getContent0(); //content is expected to stay unchanged

    assertThat(actualLogContent, is(equalTo(expectedLogContent)));
  }

  @Test public void testAppendContent2() throws Exception {
    Log log = logTestCollection.getByIndex(1);
    System.out.println("testAppendContent2() works on log with ID="+log.getId()+" and mediaType="+log.getMediaType().name());
    String appendedString = "Another line added for test2\nyes, test2\n";
    Base64.encodeAsString(appendedString);
    InputStream appendedIS = new ByteArrayInputStream( appendedString.getBytes( Charset.forName("UTF-8") ));
    // The return value counts updated rows; 1 means the row of log 1, and only that row, received
    // the bytes.
    int rowsUpdated = logDao.appendContent(log.getId(), appendedIS, log.getMediaType().name());
    assertThat(rowsUpdated, is(equalTo(1)));

    // Log 1 starts with empty content, as testGetContent2 checks, so afterwards it holds exactly
    // the appended string: 40 bytes go in and the same 40 bytes come back.
    String expectedLogContent = appendedString;

    LogDao.ContentAndType contentAndType = logDao.getContentById(log.getId());

    assertThat(contentAndType, is(notNullValue()));
    assertThat(contentAndType.getMediaType(), is(notNullValue()));
    assertThat(contentAndType.getMediaType(), is(equalTo(log.getMediaType())));

    byte[] actualLogContentBytes = contentAndType.getContent();
    assertThat(actualLogContentBytes, is(notNullValue()));
    String actualLogContent = new String(actualLogContentBytes, Charset.forName("UTF-8"));

    assertThat(actualLogContent, is(equalTo(expectedLogContent)));
  }

}
