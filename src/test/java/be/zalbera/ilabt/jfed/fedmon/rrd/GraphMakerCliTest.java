/*
 * Starts the fedmon web API service in-process from a test YAML file, as one class-wide rule
 * shared by all three tests. The fixture adds a list-resources test instance and posts three
 * results, which makes the service write an RRD file. GraphMakerCli then runs in its own JVM
 * through FedmonToolRun and the graphs it uploads are read back over HTTP. resetService must run
 * before the fixture, because rows and RRD files left by an earlier test in the class would change
 * the graph counts. The other tests check that an unparsable thread count gives a nonzero exit and
 * that --max-runs 1 yields a single graph.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd;

import be.zalbera.ilabt.jfed.fedmon.FedmonToolRun;
import be.zalbera.ilabt.jfed.fedmon.rrd.graphmaker.GraphMakerCli;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.File;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.Handle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The graph maker renders PNG graphs from the RRD file the web API service keeps for a list resources test instance,
 * and uploads them to the service.
 */
public class GraphMakerCliTest {
    /**
     * FedmonWebApiServiceApplication is generic, so its class literal is raw; the raw Class cast
     * lets it match the rule's typed constructor.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<FedmonWebApiServiceConfiguration>((Class) FedmonWebApiServiceApplication.class,
                    ResourceHelpers.resourceFilePath("fedmon-tools-test.yml"));

    /**
     * Runs the statements in order on one JDBI handle; try-with-resources closes the handle even
     * when a statement throws.
     */
    static void sql(DropwizardAppRule<?> rule, String... statements) {
        try (Handle h = ((FedmonWebApiServiceApplication<?>) rule.getApplication()).getJdbi().open()) {
            for (String s : statements)
                h.execute(s);
        }
    }

    /** Empties the tables and the RRD directory of the service, and returns its base URL. */
    static String resetService(DropwizardAppRule<FedmonWebApiServiceConfiguration> rule) {
        // The service is told its base URL, built from the port the rule actually bound.
        final String base = "http://localhost:" + rule.getLocalPort() + "/";
        rule.getConfiguration().setBaseUrl(base);
        ((FedmonWebApiServiceApplication<?>) rule.getApplication()).getSharedResourceCache().invalidateFull();
        // CASCADE also empties the tables that refer to these. Frequency 1 is added back because
        // the fixture's test instance refers to frequency_id 1.
        sql(rule, "TRUNCATE log, task, result, graph, testinstance, testdefinition, frequency, results, subresults, parameterinstances CASCADE",
                "INSERT INTO frequency (id, description, cron) VALUES (1, 'hourly', '0 * * * *')");
        // listFiles returns null when the directory does not exist; in that case there is nothing
        // to remove. Failed deletes are ignored.
        final File[] old = new File(rule.getConfiguration().getRrdDbDir()).listFiles();
        if (old != null)
            for (File f : old)
                f.delete();
        return base;
    }

    /**
     * Builds {"count": {"summary": {"available": free}, "vm": {"available": freeVm, "total":
     * totalVm}}}; for example, i = 2 in the fixture gives free 6, freeVm 2 and total 10.
     */
    private static Map<String, Object> counts(int free, int freeVm, int totalVm) {
        final Map<String, Object> count = new HashMap<>();
        count.put("summary", Collections.singletonMap("available", free));
        final Map<String, Object> vm = new HashMap<>();
        vm.put("available", freeVm);
        vm.put("total", totalVm);
        count.put("vm", vm);
        return Collections.singletonMap("count", count);
    }

    /** List resources test instance 7 with three results posted, so its RRD file resrc-7.rrd exists; returns a client. */
    private static Client listResourcesInstanceWithResults(String base) {
        // The rrd parameters declare nine GAUGE sources with a 7200 s heartbeat, a 5-minute step
        // and three archives of 288 one-step rows, which is 24 hours. The instance gives no
        // parameter values of its own.
        sql(RULE, "INSERT INTO testdefinition (id, test_type, max_test_duration_ms, parameter_definition) VALUES ('listresources', 'listresources', 60000, "
                        + "'[{\"name\":\"rrd_enabled\",\"type\":\"boolean\",\"defaultValue\":\"true\"},"
                        + "{\"name\":\"rrd_ds\",\"type\":\"string\",\"defaultValue\":\"DS:free_all:GAUGE:7200:0:U DS:free_vm:GAUGE:7200:0:U DS:tota_vm:GAUGE:7200:0:U "
                        + "DS:free_raw:GAUGE:7200:0:U DS:tota_raw:GAUGE:7200:0:U DS:free_ip4:GAUGE:7200:0:U DS:tota_ip4:GAUGE:7200:0:U DS:free_oflw:GAUGE:7200:0:U DS:tota_oflw:GAUGE:7200:0:U\"},"
                        + "{\"name\":\"rrd_step\",\"type\":\"string\",\"defaultValue\":\"5m\"},"
                        + "{\"name\":\"rrd_rra\",\"type\":\"string\",\"defaultValue\":\"RRA:AVERAGE:0.5:1:288 RRA:MIN:0.5:1:288 RRA:MAX:0.5:1:288\"}]')",
                "INSERT INTO testinstance (id, name, testdefinition_id, enabled, frequency_id, test_version_name, parameter_values) "
                        + "VALUES (7, 'list resources', 'listresources', true, 1, 'prod', '{}')");
        // results posted to the service are stored in its RRD file resrc-7.rrd
        final Client client = ClientBuilder.newClient().register(new com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider(RULE.getObjectMapper()));
        // i runs 3, 2, 1, so the results are posted oldest first at 15, 10 and 5 minutes ago, one
        // 5-minute step apart. This matters because an RRD only accepts updates in increasing time
        // order.
        for (int i = 3; i >= 1; i--) {
            final Result result = new ResultBuilder().setTestInstanceId(7).setSummary(Result.ResultStatus.SUCCESS)
                    .setCreated(new Timestamp(System.currentTimeMillis() - i * 300_000L)).setResults(counts(i * 3, i, 10)).create();
            final Response posted = client.target(base + "result").request(MediaType.APPLICATION_JSON).post(Entity.json(result));
            // The response body becomes the assertion message, so a non-200 reply shows the
            // service's error text.
            assertEquals(posted.readEntity(String.class), 200, posted.getStatus());
        }
        // The file name follows resrc-<test instance id>.rrd, here instance 7.
        assertTrue(new File(RULE.getConfiguration().getRrdDbDir(), "resrc-7.rrd").exists());
        return client;
    }

    @Test
    public void graphsFromRrdAreUploaded() throws Exception {
        final String base = resetService(RULE);
        final Client client = listResourcesInstanceWithResults(base);
        final File rrdDir = new File(RULE.getConfiguration().getRrdDbDir());

        final File config = FedmonToolRun.writeConfig(base, rrdDir);
        // Run in its own JVM because the tool ends with System.exit; its combined output serves as
        // the message of the following assertions.
        final FedmonToolRun run = FedmonToolRun.run(GraphMakerCli.class, config, Collections.emptyList(), "--configfile", config.getPath());
        assertEquals(run.output, 0, run.exitCode);

        final List<Graph> graphs = client.target(base + "graph").queryParam("testinstanceid", 7).request(MediaType.APPLICATION_JSON)
                .get(new GenericType<List<Graph>>() { });
        assertEquals(run.output, 2, graphs.size()); // "all" and "detail" of the one AVERAGE archive
        // The graph id combines the RRD name, the "all" view and a one-day span. The first four
        // bytes of the image must match the start of the PNG signature.
        final byte[] png = client.target(base + "graph/resrc-7-all-1day/image").request("image/png").get(byte[].class);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
    }

    @Test
    public void badThreadCountEndsWithFailureStatus() throws Exception {
        // Skips resetService, since only the exit status for an invalid --threads value is
        // checked.
        final String base = "http://localhost:" + RULE.getLocalPort() + "/";
        final File config = FedmonToolRun.writeConfig(base, new File(RULE.getConfiguration().getRrdDbDir()));
        final FedmonToolRun run = FedmonToolRun.run(GraphMakerCli.class, config, Collections.emptyList(),
                "--threads", "many", "--configfile", config.getPath());
        // Only a nonzero exit is required; the exact code is not fixed.
        assertTrue(run.output, run.exitCode != 0);
    }

    @Test
    public void maxRunsLimitsTheGraphsMade() throws Exception {
        final String base = resetService(RULE);
        final Client client = listResourcesInstanceWithResults(base);
        final File config = FedmonToolRun.writeConfig(base, new File(RULE.getConfiguration().getRrdDbDir()));
        // The same fixture yields two graphs without a limit; --max-runs 1 must stop the tool
        // after one.
        final FedmonToolRun run = FedmonToolRun.run(GraphMakerCli.class, config, Collections.emptyList(),
                "--max-runs", "1", "--configfile", config.getPath());
        assertEquals(run.output, 0, run.exitCode);

        final List<Graph> graphs = client.target(base + "graph").queryParam("testinstanceid", 7).request(MediaType.APPLICATION_JSON)
                .get(new GenericType<List<Graph>>() { });
        assertEquals(run.output, 1, graphs.size());
    }
}
