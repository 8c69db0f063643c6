package be.zalbera.ilabt.jfed.bugreport;

import be.zalbera.ilabt.jfed.bugreport.dao.BugReportCallDaoTest;
import be.zalbera.ilabt.jfed.bugreport.dao.BugReportDaoTest;
import be.zalbera.ilabt.jfed.bugreport.dao.OAuthDaoTest;
import be.zalbera.ilabt.jfed.bugreport.resource.BugReportIntegrationTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the database and route tests of the bug report service (compiled with the main code, in
 * bugreport.test) against the local PostgreSQL database bugreport_test (role fedmon/fedmon). They start the service with
 * "../fedmon-webapi-service-TESTING.yml", a path relative to the working directory, so this suite runs in its own
 * surefire execution whose working directory is target/test-classes/bugreport-wd/wd (the file comes from
 * src/test/resources/bugreport-wd). Their data: be/zalbera/ilabt/jfed/bugreport/test/clear_tables_jfed_bugreport.sql
 * and fill_tables_jfed_bugreport.sql (the rows of the test collections). Not included: jira.JiraClientTest and
 * jira.HelpDeskClientTest (marked @Ignore: they use a live tracker and a password file).
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({BugReportDaoTest.class, BugReportCallDaoTest.class, OAuthDaoTest.class, BugReportIntegrationTest.class})
public class BugReportServiceDbTests {
}
