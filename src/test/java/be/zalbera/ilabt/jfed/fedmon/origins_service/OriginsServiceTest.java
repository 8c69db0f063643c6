package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.fedmon.FedmonToolRun;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.Handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The origins service asks the web API service for a task of a ping test instance, runs it (fping of the testbed's
 * ping host, 127.0.0.1) and uploads its console log and result.
 */
public class OriginsServiceTest {
    @SuppressWarnings({"unchecked", "rawtypes"})
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<FedmonWebApiServiceConfiguration>((Class) FedmonWebApiServiceApplication.class,
                    ResourceHelpers.resourceFilePath("fedmon-tools-test.yml"));

    @Test
    public void scheduledPingTestPostsResult() throws Exception {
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
                    + "VALUES (5, 'ping local', 'ping', true, 1, 'prod', '{}', 1)");
        }

        final File config = FedmonToolRun.writeConfig(base, new File(RULE.getConfiguration().getRrdDbDir()), "emailSenderFromAddress", "fedmon@localhost");
        final FedmonToolRun run = FedmonToolRun.run(OriginsService.class, config, Collections.emptyList(),
                "--configfile", config.getPath(), "--threads", "1", "--max-runs", "1", "--test-instance-id", "5", "--exit-when-idle");
        assertEquals(run.output, 0, run.exitCode);

        try (Handle h = app.getJdbi().open()) {
            final Map<String, Object> result = h.createQuery("SELECT summary::text AS summary, details::text AS details, log_url FROM result WHERE testinstance_id = 5")
                    .first();
            assertNotNull(run.output, result);
            assertEquals(run.output, "SUCCESS", result.get("summary"));
            assertTrue(result.toString(), result.get("details").toString().contains("\"pingValue\""));
            final String log = h.createQuery("SELECT convert_from(content, 'UTF8') FROM log WHERE name = 'console_log.txt'").mapTo(String.class).first();
            assertTrue(log, log.contains("fping -q -t 5000 -C 1 127.0.0.1"));
        }
    }
}
