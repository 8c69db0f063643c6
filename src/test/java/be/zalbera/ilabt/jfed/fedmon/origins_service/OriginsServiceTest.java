package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.fedmon.FedmonToolRun;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.Handle;

import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The origins service asks the web API service for tasks of ping test instances (several ids comma-joined, as its help
 * gives them), runs them (fping of the testbed's ping host, 127.0.0.1) and uploads their console logs and results.
 */
public class OriginsServiceTest {
    @SuppressWarnings({"unchecked", "rawtypes"})
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<FedmonWebApiServiceConfiguration>((Class) FedmonWebApiServiceApplication.class,
                    ResourceHelpers.resourceFilePath("fedmon-tools-test.yml"));

    /** Two enabled hourly ping instances (5 and 8) of a local testbed; the origins service runs them with the given
     * number of threads and --max-runs 2. */
    private static FedmonToolRun runTwoPingInstances(String threads) throws Exception {
        final String base = "http://localhost:" + RULE.getLocalPort() + "/";
        RULE.getConfiguration().setBaseUrl(base);
        final FedmonWebApiServiceApplication<?> app = (FedmonWebApiServiceApplication<?>) RULE.getApplication();
        app.getSharedResourceCache().invalidateFull();
        try (Handle h = app.getJdbi().open()) {
            h.execute("TRUNCATE log, task, result, graph, testinstance, testdefinition, frequency, service, server, testbed_category_mapping, testbed CASCADE");
            h.execute("INSERT INTO frequency (id, description, cron) VALUES (1, 'hourly', '0 * * * *')");
            h.execute("INSERT INTO testbed (id, long_name, ping_host) VALUES ('local', 'Local testbed', '127.0.0.1')");
            h.execute("INSERT INTO server (id, name, base_url, testbed_id) VALUES (1, 'AM of local', 'https://127.0.0.1:12369/am', 'local')");
            h.execute("INSERT INTO testdefinition (id, test_type, max_test_duration_ms, parameter_definition, has_server_parameter) "
                    + "VALUES ('ping', 'ping', 60000, '[{\"name\":\"server\",\"type\":\"server\"}]', true)");
            h.execute("INSERT INTO testinstance (id, name, testdefinition_id, enabled, frequency_id, test_version_name, parameter_values, server_parameter_value) "
                    + "VALUES (5, 'ping local', 'ping', true, 1, 'prod', '{}', 1), (8, 'ping local 2', 'ping', true, 1, 'prod', '{}', 1)");
        }

        final File config = FedmonToolRun.writeConfig(base, new File(RULE.getConfiguration().getRrdDbDir()), "emailSenderFromAddress", "fedmon@localhost");
        return FedmonToolRun.run(OriginsService.class, config, Collections.emptyList(),
                "--configfile", config.getPath(), "--threads", threads, "--max-runs", "2", "--test-instance-id", "5,8", "--exit-when-idle");
    }

    @Test
    public void scheduledPingTestPostsResult() throws Exception {
        final FedmonToolRun run = runTwoPingInstances("2");
        final FedmonWebApiServiceApplication<?> app = (FedmonWebApiServiceApplication<?>) RULE.getApplication();
        assertEquals(run.output, 0, run.exitCode);

        try (Handle h = app.getJdbi().open()) {
            final Map<String, Object> result = h.createQuery("SELECT summary::text AS summary, details::text AS details, log_url FROM result WHERE testinstance_id = 5")
                    .first();
            assertNotNull(run.output, result);
            assertEquals(run.output, "SUCCESS", result.get("summary"));
            assertTrue(result.toString(), result.get("details").toString().contains("\"pingValue\""));
            assertEquals(run.output, "SUCCESS", h.createQuery("SELECT summary::text FROM result WHERE testinstance_id = 8").mapTo(String.class).first());
            final String log = h.createQuery("SELECT convert_from(content, 'UTF8') FROM log WHERE name = 'console_log.txt'").mapTo(String.class).first();
            assertTrue(log, log.contains("fping -q -t 5000 -C 1 127.0.0.1"));
        }
    }

    /** With one thread and --max-runs 2, a second task is requested once the first is done, so both instances run. */
    @Test
    public void maxRunsCountsEveryRunWithFewerThreads() throws Exception {
        final FedmonToolRun run = runTwoPingInstances("1");
        final FedmonWebApiServiceApplication<?> app = (FedmonWebApiServiceApplication<?>) RULE.getApplication();
        assertEquals(run.output, 0, run.exitCode);
        try (Handle h = app.getJdbi().open()) {
            assertEquals(run.output, 2, h.createQuery("SELECT count(DISTINCT testinstance_id) FROM result").mapTo(Integer.class).first().intValue());
        }
    }

    /**
     * Empties the tables and stores the testbed stand-in as testbed "standin" with server 1 (AM v3, SA and MA), its test
     * user "tester", and test definition tdId of the given type with test instance tiId of it (server 1, user "tester").
     */
    private static void storeStandInTestInstance(FedmonWebApiServiceApplication<?> app, TestbedStandIn standIn, String tdId, String type,
                                                 int tiId, String parameterValuesJson) throws Exception {
        try (Handle h = app.getJdbi().open()) {
            h.execute("TRUNCATE log, task, result, graph, serverglimpse, testinstance, testdefinition, frequency, service, server, sfa_user, testbed_category_mapping, testbed RESTART IDENTITY CASCADE");
            h.execute("INSERT INTO frequency (id, description, cron) VALUES (1, 'hourly', '0 * * * *')");
            h.execute("INSERT INTO testbed (id, long_name, urn) VALUES ('standin', 'Stand-in testbed', ?)", TestbedStandIn.AM_URN);
            h.execute("INSERT INTO server (id, name, base_url, certificate_chain, urn_tld, default_urn, testbed_id) VALUES (1, 'Stand-in', ?, ?, ?, ?, 'standin')",
                    standIn.getBaseUrl(), standIn.getCaPem(), TestbedStandIn.AUTHORITY, TestbedStandIn.AM_URN);
            h.execute("INSERT INTO service (id, server_id, api, api_version, url, urn) VALUES (1, 1, 'Geni.AM', '3', ?, ?)", standIn.getAmUrl(3), TestbedStandIn.AM_URN);
            h.execute("INSERT INTO service (id, server_id, api, api_version, url, urn) VALUES (2, 1, 'Geni.SA', '2', ?, ?)", standIn.getSaUrl(), TestbedStandIn.SA_URN);
            h.execute("INSERT INTO service (id, server_id, api, api_version, url) VALUES (3, 1, 'Geni.MA', '2', ?)", standIn.getMaUrl());
            h.execute("INSERT INTO sfa_user (id, username, pem, user_authority_urn) VALUES ('tester', 'tester', ?, ?)",
                    new String(Files.readAllBytes(standIn.getUserPemFile()), StandardCharsets.UTF_8), TestbedStandIn.SA_URN);
            h.execute("INSERT INTO testdefinition (id, test_type, max_test_duration_ms, parameter_definition, has_server_parameter, has_user_parameter) "
                    + "VALUES (?, ?, 120000, '[{\"name\":\"server\",\"type\":\"server\"},{\"name\":\"user\",\"type\":\"user\"}]', true, true)", tdId, type);
            h.execute("INSERT INTO testinstance (id, name, testdefinition_id, enabled, frequency_id, test_version_name, parameter_values, server_parameter_value, user_parameter_value) "
                    + "VALUES (?, ?, ?, true, 1, 'prod', ?::jsonb, 1, 'tester')", tiId, type + " stand-in", tdId, parameterValuesJson);
        }
        app.getSharedResourceCache().invalidateFull();
    }

    /** Runs the origins service for one run of test instance tiId; returns the summary and details of its result. */
    private static Map<String, Object> runOriginsService(FedmonWebApiServiceApplication<?> app, String base, int tiId) throws Exception {
        final File config = FedmonToolRun.writeConfig(base, new File(RULE.getConfiguration().getRrdDbDir()), "emailSenderFromAddress", "fedmon@localhost");
        final FedmonToolRun run = FedmonToolRun.run(OriginsService.class, config, Collections.emptyList(),
                "--configfile", config.getPath(), "--threads", "1", "--max-runs", "1", "--test-instance-id", "" + tiId, "--exit-when-idle");
        assertEquals(run.output, 0, run.exitCode);
        try (Handle h = app.getJdbi().open()) {
            final Map<String, Object> result = h.createQuery("SELECT summary::text AS summary, details::text AS details FROM result WHERE testinstance_id = :ti")
                    .bind("ti", tiId).first();
            assertNotNull(run.output, result);
            return result;
        }
    }

    /**
     * A "listresources" task: the origins service calls ListResources on the AM of the server parameter (the testbed
     * stand-in, found in the testbed list of the web API) as the user parameter (whose PEM the web API holds), stores
     * the advertisement as a log, posts the node counts as result and the server glimpse of the server.
     */
    @Test
    public void scheduledListResourcesTestPostsCountsAndServerGlimpse() throws Exception {
        final String base = "http://localhost:" + RULE.getLocalPort() + "/";
        RULE.getConfiguration().setBaseUrl(base);
        final FedmonWebApiServiceApplication<?> app = (FedmonWebApiServiceApplication<?>) RULE.getApplication();
        try (TestbedStandIn standIn = new TestbedStandIn(0, Files.createTempDirectory("standin"), 0)) {
            storeStandInTestInstance(app, standIn, "listresources", "listresources", 6, "{}");
            final Map<String, Object> result = runOriginsService(app, base, 6);
            assertEquals(result.toString(), "SUCCESS", result.get("summary"));
            assertTrue(result.toString(), result.get("details").toString().contains("\"count\""));
            try (Handle h = app.getJdbi().open()) {
                final String glimpse = h.createQuery("SELECT advertisement_info::text FROM serverglimpse WHERE server_id = 1").mapTo(String.class).first();
                assertTrue(glimpse, glimpse != null && glimpse.contains("counts"));
            }
        }
    }

    /**
     * An "automatedtester2testcall" task: the origins service runs the automated test class of the test instance
     * ({@link AmGetVersionCheck}: GetVersion on the tested server, the stand-in) and posts its result.
     */
    @Test
    public void scheduledAutomatedTesterTestPostsResult() throws Exception {
        final String base = "http://localhost:" + RULE.getLocalPort() + "/";
        RULE.getConfiguration().setBaseUrl(base);
        final FedmonWebApiServiceApplication<?> app = (FedmonWebApiServiceApplication<?>) RULE.getApplication();
        try (TestbedStandIn standIn = new TestbedStandIn(0, Files.createTempDirectory("standin"), 0)) {
            storeStandInTestInstance(app, standIn, "at2", "automatedtester2testcall", 7, "{\"test_class\": \"" + AmGetVersionCheck.class.getName()
                    + "\", \"automated_tester_config\": {}, \"method_required_for_success\": \"getVersion\"}");
            final Map<String, Object> result = runOriginsService(app, base, 7);
            assertEquals(result.toString(), "SUCCESS", result.get("summary"));
        }
    }

}
