/*
 * Checks that the RRD replay command line tool, run through FedmonToolRun with database
 * credentials, rebuilds login-12.rrd from rows in the testdefinition, testinstance, results and
 * subresults tables. Both tests share one Dropwizard application, started by the class rule from
 * fedmon-tools-test.yml. Each test first calls GraphMakerCliTest.resetService for a base URL,
 * inserts its rows and writes a tool config that points at the application's RRD directory. It
 * then runs the tool, asserts a zero exit code and opens the RRD file read-only to check its
 * contents. One test passes instance 12 to the tool; the other leaves the id out and still expects
 * that instance's file.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd;

import be.zalbera.ilabt.jfed.fedmon.FedmonToolRun;
import be.zalbera.ilabt.jfed.fedmon.rrd.replay.RrdReplayCli;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.File;
import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;
import org.rrd4j.ConsolFun;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.RrdDb;

import static org.junit.Assert.assertEquals;

/**
 * The RRD replay rebuilds the RRD file of a node login test instance from the results in the database tables it reads.
 */
public class RrdReplayCliTest {
    /**
     * The application class is passed as a raw Class to fit the rule's type parameter, which is
     * what the unchecked and rawtypes suppressions cover.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<FedmonWebApiServiceConfiguration>((Class) FedmonWebApiServiceApplication.class,
                    ResourceHelpers.resourceFilePath("fedmon-tools-test.yml"));

    /** A node login test definition that keeps an hourly RRD, and its test instance 12. */
    private static final String NODE_LOGIN_DEFINITION =
            "INSERT INTO testdefinition (id, test_type, max_test_duration_ms, parameter_definition) VALUES ('nodelogin', 'nodelogin', 60000, "
                    + "'[{\"name\":\"rrd_enabled\",\"type\":\"boolean\",\"defaultValue\":\"true\"},"
                    + "{\"name\":\"rrd_ds\",\"type\":\"string\",\"defaultValue\":\"DS:ok:GAUGE:7200:0:1 DS:warn:GAUGE:7200:0:1 DS:fail:GAUGE:7200:0:1\"},"
                    + "{\"name\":\"rrd_step\",\"type\":\"string\",\"defaultValue\":\"1h\"},"
                    + "{\"name\":\"rrd_rra\",\"type\":\"string\",\"defaultValue\":\"RRA:AVERAGE:0.5:1:168\"}]')";
    /**
     * Empty parameter values, so the RRD step, data sources and archive come from the definition's
     * defaults above.
     */
    private static final String NODE_LOGIN_INSTANCE_12 =
            "INSERT INTO testinstance (id, name, testdefinition_id, enabled, frequency_id, test_version_name, parameter_values) "
                    + "VALUES (12, 'node login', 'nodelogin', true, 1, 'prod', '{}')";

    @Test
    public void replayOfStoredResultsFillsRrd() throws Exception {
        // The returned base URL is only used to write the tool's config file.
        final String base = GraphMakerCliTest.resetService(RULE);
        // Start of the previous whole hour in epoch seconds, the unit the RRD's update time uses:
        // millis divided by 3,600,000 gives whole hours, and times 3600 gives seconds. For
        // example, at 10:37 this is 10:00 minus one hour, which is 09:00, so the newest result
        // lies in the past.
        final long lastHour = System.currentTimeMillis() / 3_600_000L * 3600L - 3600L;
        // generate_series gives h = 0..23, so timestamps run from lastHour back to lastHour minus
        // 82800 seconds; AT TIME ZONE current_setting('TimeZone') turns to_timestamp's zoned value
        // into a local time in the session zone. Every result then gets a duration sub-result of
        // 1200.
        GraphMakerCliTest.sql(RULE,
                NODE_LOGIN_DEFINITION, NODE_LOGIN_INSTANCE_12,
                // 24 hourly results, the last one (an hour ago) failed
                "INSERT INTO results (testinstanceid, timestamp, summary) SELECT 12, to_timestamp(" + lastHour + " - h * 3600) AT TIME ZONE current_setting('TimeZone'), "
                        + "CASE WHEN h = 0 THEN 'FAILURE' ELSE 'SUCCESS' END FROM generate_series(0, 23) h",
                "INSERT INTO subresults (resultid, returnname, returnvalue) SELECT resultid, 'duration', '1200' FROM results");

        // The tool gets the same RRD directory as the running application, so the file opened
        // below is the one the replay wrote.
        final File rrdDir = new File(RULE.getConfiguration().getRrdDbDir());
        final File config = FedmonToolRun.writeConfig(base, rrdDir);
        // The extra JVM argument selects the fedmon_tools_test database; -u and -p give the
        // database role and password.
        final FedmonToolRun run = FedmonToolRun.run(RrdReplayCli.class, config, Collections.singletonList("-Dfedmon.db.name=fedmon_tools_test"),
                "-u", "fedmon", "-p", "fedmon", "--test-instance-id", "12", "--configfile", config.getPath());
        // run.output is the assertion message, so a non-zero exit shows what the tool printed.
        assertEquals(run.output, 0, run.exitCode);

        // The true argument opens the file read-only, and try-with-resources closes it even when
        // an assertion fails.
        try (RrdDb db = new RrdDb(new File(rrdDir, "login-12.rrd").getPath(), true)) {
            // The last update time equals the newest result's time, so the replay reached the
            // FAILURE row at h = 0.
            assertEquals(lastHour, db.getLastUpdateTime());
            // Fetches the AVERAGE archive, whose step is one hour, over the two hours up to
            // lastHour.
            final FetchData data = db.createFetchRequest(ConsolFun.AVERAGE, lastHour - 2 * 3600, lastHour).fetchData();
            final double[] fail = data.getValues("fail");
            final double[] ok = data.getValues("ok");
            // The last fetched row holds the FAILURE at h = 0, so its fail value is 1.
            assertEquals(1.0, fail[fail.length - 1], 0.001);
            // The row before it holds the SUCCESS at h = 1, so its ok value is 1.
            assertEquals(1.0, ok[ok.length - 2], 0.001);
        }
    }

    @Test
    public void replayWithoutInstanceIdReplaysAllInstances() throws Exception {
        final String base = GraphMakerCliTest.resetService(RULE);
        final long lastHour = System.currentTimeMillis() / 3_600_000L * 3600L - 3600L;
        // One FAILURE row and no sub-results are enough for the replay to write the file.
        GraphMakerCliTest.sql(RULE,
                NODE_LOGIN_DEFINITION, NODE_LOGIN_INSTANCE_12,
                "INSERT INTO results (testinstanceid, timestamp, summary) VALUES (12, to_timestamp(" + lastHour + ") AT TIME ZONE current_setting('TimeZone'), 'FAILURE')");

        final File rrdDir = new File(RULE.getConfiguration().getRrdDbDir());
        final File config = FedmonToolRun.writeConfig(base, rrdDir);
        // No --test-instance-id here, so instance 12 must be found among all instances.
        final FedmonToolRun run = FedmonToolRun.run(RrdReplayCli.class, config, Collections.singletonList("-Dfedmon.db.name=fedmon_tools_test"),
                "-u", "fedmon", "-p", "fedmon", "--configfile", config.getPath());
        assertEquals(run.output, 0, run.exitCode);
        try (RrdDb db = new RrdDb(new File(rrdDir, "login-12.rrd").getPath(), true)) {
            // The file's last update time equals that single result's time.
            assertEquals(lastHour, db.getLastUpdateTime());
        }
    }
}
