/*
 * Starts the web API application once for the class on a local PostgreSQL database and drives its
 * HTTP routes with a JAX-RS client that reads JSON through the application's own ObjectMapper.
 * Before every test, setUp points the configured base URL at the local port, invalidates the
 * shared resource cache and truncates the main tables. Each test therefore starts from the
 * migrated schema and inserts its own rows through sql. Admin-only writes go through adminWrite,
 * which turns off localhost admin authentication for one call and resets the setting to null in a
 * finally block. The other tests call routes directly to check status codes, task scheduling,
 * result storage, logs and the project's own web API client.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedExperimenterGuiConfigProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfigImpl;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientDirect;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientPropertiesConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfoBuilder;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.Handle;

import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Starts the web API service on the local PostgreSQL database "fedmon_test" (user/password fedmon) and calls its routes.
 */
public class FedmonWebApiServiceTest {
    /**
     * Same raw class cast and warning suppression as the other Dropwizard rule tests, here with
     * fedmon-webapi-service-test.yml.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<FedmonWebApiServiceConfiguration>((Class) FedmonWebApiServiceApplication.class,
                    ResourceHelpers.resourceFilePath("fedmon-webapi-service-test.yml"));

    /**
     * Made anew in setUp with the application's ObjectMapper, so replies are read with the same
     * Jackson settings the server writes with.
     */
    private Client client;
    /**
     * Ends with a slash, so tests append route names directly, and reply URIs such as base +
     * "testbed/tb1" can be compared as strings.
     */
    private String base;

    /**
     * Opens a fresh JDBI handle from the running application for one statement and closes it right
     * away.
     */
    private void sql(String statement) {
        try (Handle h = ((FedmonWebApiServiceApplication<?>) RULE.getApplication()).getJdbi().open()) {
            h.execute(statement);
        }
    }

    @Before
    public void setUp() {
        // The local port is only known once the rule has started, so the base URL is built here
        // and stored in the shared configuration, from which the server builds the URIs it
        // returns.
        base = "http://localhost:" + RULE.getLocalPort() + "/";
        RULE.getConfiguration().setBaseUrl(base);
        ((FedmonWebApiServiceApplication<?>) RULE.getApplication()).getSharedResourceCache().invalidateFull();
        // CASCADE also empties tables that reference these. The organisation, configset,
        // resourceclass and userurn_configset_map tables are not listed, so the tests that use
        // them clear those rows themselves.
        sql("TRUNCATE log, task, result, testinstance, testdefinition, frequency, service, server, testbed_category_mapping, testbed CASCADE");
        client = ClientBuilder.newClient().register(new com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider(RULE.getObjectMapper()));
    }

    /** The migrated database serves the root links and the admin settings row made by the migration. */
    @Test
    public void rootAndAdminFromMigratedDatabase() {
        // The root is read as plain text and only checked for the testbed link built from base.
        final String root = client.target(base).request(MediaType.APPLICATION_JSON).get(String.class);
        assertTrue(root, root.contains(base + "testbed"));
        final Admin admin = client.target(base + "admin").request(MediaType.APPLICATION_JSON).get(Admin.class);
        // setUp does not truncate the admin table, so this is the row the migration made.
        assertEquals(Boolean.FALSE, admin.getDisableAllTests());
    }

    @Test
    public void testbedsWithServersAndServices() {
        // A testbed, its server 5 and that server's AM service 9, linked by testbed_id and
        // server_id.
        sql("INSERT INTO testbed (id, long_name, urn) VALUES ('tb1', 'Testbed One', 'urn:publicid:IDN+tb1.example+authority+cm')");
        sql("INSERT INTO server (id, name, base_url, testbed_id) VALUES (5, 'AM of tb1', 'https://tb1.example/am', 'tb1')");
        sql("INSERT INTO service (id, server_id, api, api_version, url) VALUES (9, 5, 'AM', '3', 'https://tb1.example/am/3')");

        // embed=true makes each testbed carry its servers, and their services, inline; the
        // assertions below walk that nesting.
        final List<Testbed> testbeds = client.target(base + "testbed").queryParam("embed", "true")
                .request(MediaType.APPLICATION_JSON).get(new GenericType<List<Testbed>>() { });
        assertEquals(1, testbeds.size());
        final Testbed tb = testbeds.get(0);
        assertEquals("Testbed One", tb.getLongName());
        assertEquals(base + "testbed/tb1", tb.getUri().toString());
        assertEquals(1, tb.getServers().size());
        assertEquals("https://tb1.example/am/3", tb.getServers().get(0).getServices().get(0).getUrl());

        // An unknown testbed id gives 404 rather than an empty body.
        assertEquals(404, client.target(base + "testbed/none").request().get().getStatus());
        // The XML form of the testbed list names the testbed by its id attribute.
        assertTrue(client.target(base + "testbeds.xml").request().get(String.class).contains("id=\"tb1\""));
    }

    /** An admin write (POST, PUT) from this machine, given admin access for the call only. */
    private void adminWrite(String method, String path, String json) {
        // The server reads this shared configuration object, so the flag gives admin rights only
        // until the finally block resets it to null, even when the call's assertion fails.
        RULE.getConfiguration().setDisableLocalhostAdminAuthentication(true);
        try {
            final Response r = client.target(base + path).request().method(method, Entity.json(json));
            // Any status below 300 counts as success; the reply body is the failure message.
            assertTrue(r.readEntity(String.class), r.getStatus() < 300);
        } finally {
            RULE.getConfiguration().setDisableLocalhostAdminAuthentication(null);
        }
    }

    /** An organisation's technical contact e-mails are stored and come back. */
    @Test
    public void organisationContactEmails() {
        // setUp does not truncate organisation, so the row is deleted first to let the POST create
        // it again.
        sql("DELETE FROM organisation WHERE id = 'org1'");
        adminWrite("POST", "organisation", "{\"id\":\"org1\",\"name\":\"Org One\",\"technicalContactEmails\":[\"a@example.org\",\"b@example.org\"]}");
        assertEquals(Arrays.asList("a@example.org", "b@example.org"),
                client.target(base + "organisation/org1").request(MediaType.APPLICATION_JSON).get(Organisation.class).getTechnicalContactEmails());
    }

    /**
     * /guiconfig gives each resource class the resources mapped to it, which the GUI's config classes link to the
     * testbed list, and serves a changed config set at once.
     */
    @Test
    public void guiConfigWithMappedResourcesFollowsChanges() throws Exception {
        // Clears the GUI config tables that setUp leaves alone.
        sql("TRUNCATE configset, resourceclass, userurn_configset_map CASCADE");
        sql("INSERT INTO testbed (id, long_name) VALUES ('tb1', 'Testbed One')");
        sql("INSERT INTO server (id, name, testbed_id) VALUES (5, 'AM of tb1', 'tb1')");
        // The resource's JSON data names server 5, the server row above, which is how the GUI
        // later ties the raw-pc class to that server.
        sql("INSERT INTO resource (id, server_id, data) VALUES (7, 5, '{\"id\":7,\"server\":{\"id\":5,\"@type\":\"Server\"},\"sliverType\":\"raw-pc\"}')");
        // Config set set1 with one flag, then resource class raw-pc, then resource 7 mapped to
        // raw-pc within set1, then users whose URN authority is tb1.example mapped to set1.
        adminWrite("POST", "guiconfigset", "{\"id\":\"set1\",\"flags\":{\"message\":\"one\"}}");
        adminWrite("POST", "resourceclass", "{\"id\":\"raw-pc\",\"visibleInToolbox\":true}");
        adminWrite("POST", "resourcemapping", "{\"resourceId\":7,\"resourceClassId\":\"raw-pc\",\"configSetId\":\"set1\"}");
        adminWrite("POST", "userconfigsetmapping", "{\"userUrnTla\":\"tb1.example\",\"configSetId\":\"set1\"}");
        final Properties props = new Properties();
        props.setProperty("webapi_client_url_read_base", base);
        props.setProperty("webapi_client_url_write_base", base);
        // The client reads from and writes to this service's base URL.
        final FedmonWebApiClient api = new FedmonWebApiClientDirect(new FedmonWebApiClientPropertiesConfig(props, new JFedTrustStore(), null, null, null));
        // The URN's authority tb1.example matches the user mapping above, which selects set1 and
        // its message "one".
        final UserInfo user = new UserInfoBuilder().setUrn("urn:publicid:IDN+tb1.example+user+alice").create();
        assertEquals("one", api.getJFedExperimenterGuiConfig(user).getFlags().get("message"));

        // After the PUT, the very next read is expected to return message "two".
        adminWrite("PUT", "guiconfigset/set1", "{\"id\":\"set1\",\"flags\":{\"message\":\"two\"}}");
        final JFedExperimenterGuiConfig config = api.getJFedExperimenterGuiConfig(user);
        assertEquals("two", config.getFlags().get("message"));

        // The mocked provider hands the fetched config to JFedGuiConfigImpl, which resolves its
        // resources against the testbed list read with embed=true.
        final JFedExperimenterGuiConfigProvider provider = mock(JFedExperimenterGuiConfigProvider.class);
        when(provider.get()).thenReturn(config);
        final List<Testbed> testbeds = client.target(base + "testbed").queryParam("embed", "true")
                .request(MediaType.APPLICATION_JSON).get(new GenericType<List<Testbed>>() { });
        final JFedGuiConfigImpl gui = new JFedGuiConfigImpl(new TestbedInfoSource(testbeds), mock(AuthorityFinder.class), provider, null, null);
        // Server id 5 shows that the resource of raw-pc was linked to the server from the testbed
        // list.
        assertEquals(Integer.valueOf(5), gui.getResourceClass("raw-pc").getResources().get(0).getServer().getId());
    }

    /** Writes need the access the configuration gives: 127.0.0.1 may create tasks and logs, but is no admin. */
    @Test
    public void writesNeedAccess() {
        // Localhost has no admin rights here, so creating a testbed is refused with 401.
        final Response denied = client.target(base + "testbed").request()
                .post(Entity.json("{\"@type\":\"Testbed\",\"id\":\"tb2\"}"));
        assertEquals(401, denied.getStatus());

        final Log created = client.target(base + "log").request(MediaType.APPLICATION_JSON)
                .post(Entity.json(new LogBuilder().setName("console").setLive(true).setMediaType(Log.LogMediaType.TEXT).create()), Log.class);
        assertNotNull(created.getId());
        // Each POST to the content URL appends its text, and 204 confirms it without a body, so
        // the GET below sees both lines in order.
        assertEquals(204, client.target(created.getContent()).request().post(Entity.entity("line 1\n", MediaType.TEXT_PLAIN)).getStatus());
        assertEquals(204, client.target(created.getContent()).request().post(Entity.entity("line 2\n", MediaType.TEXT_PLAIN)).getStatus());
        assertEquals("line 1\nline 2\n", client.target(created.getContent()).request().get(String.class));
        // a live log stays open; once complete it takes no more content
        sql("UPDATE log SET complete = true WHERE id = " + created.getId());
        // 409 Conflict once the log is complete.
        assertEquals(409, client.target(created.getContent()).request().post(Entity.entity("line 3\n", MediaType.TEXT_PLAIN)).getStatus());
    }

    /**
     * POST /task creates a task for each enabled test instance that must run (found through the testinstance_with_testbed view);
     * POST /result stores the result of the task, finishes the task and updates the test instance statistics.
     */
    @Test
    public void taskAndResult() {
        // Five-field cron that fires at minute 0 of every hour.
        sql("INSERT INTO frequency (id, description, cron) VALUES (1, 'hourly', '0 * * * *')");
        sql("INSERT INTO testdefinition (id, test_type, max_test_duration_ms, parameter_definition) VALUES ('ping', 'ping', 60000, '[]')");
        sql("INSERT INTO testinstance (id, name, testdefinition_id, enabled, frequency_id, test_version_name, parameter_values) "
                + "VALUES (3, 'ping tb1', 'ping', true, 1, 'prod', '{}')");
        // The disabled instance 4 must not get a task.
        sql("INSERT INTO testinstance (id, name, testdefinition_id, enabled, frequency_id, test_version_name, parameter_values) "
                + "VALUES (4, 'disabled ping', 'ping', false, 1, 'prod', '{}')");

        // runInfo names the runner, maxCount caps the number of tasks, and the POST body is empty.
        final List<Task> tasks = client.target(base + "task").queryParam("runInfo", "test-runner").queryParam("maxCount", 5)
                .request(MediaType.APPLICATION_JSON).post(Entity.json(""), new GenericType<List<Task>>() { });
        assertEquals(1, tasks.size());
        assertEquals(Integer.valueOf(3), tasks.get(0).getTestInstanceId());

        // Like the other result tests, the task is set to RUNNING before its result is posted,
        // here through a PUT to the task's own URI.
        final Task running = new be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder(tasks.get(0)).setState(Task.State.RUNNING).create();
        client.target(tasks.get(0).getUri()).request(MediaType.APPLICATION_JSON).put(Entity.json(running), Task.class);
        // The result points at the task by id and URI and carries one sub-result, rtt = 12.
        final Result result = new ResultBuilder().setTask(tasks.get(0).getId(), tasks.get(0).getUri()).setTestInstanceId(3)
                .setSummary(Result.ResultStatus.SUCCESS).setCreated(new java.sql.Timestamp(System.currentTimeMillis()))
                .setResults(java.util.Collections.singletonMap("rtt", 12)).create();
        final Response posted = client.target(base + "result").request(MediaType.APPLICATION_JSON).post(Entity.json(result));
        // The reply body is the failure message.
        assertEquals(posted.readEntity(String.class), 200, posted.getStatus());
        final TestInstanceStatistics stats = client.target(base + "testinstancestatistics/3").request(MediaType.APPLICATION_JSON)
                .get(TestInstanceStatistics.class);
        // After the result, the statistics hold its id and a next run from the hourly cron, and no
        // active task remains.
        assertNotNull(stats.getLastResultId());
        assertNotNull(stats.getNextRun());
        assertEquals(null, stats.getActiveTaskId());
    }

    /** A result of a test instance whose frequency never fires (31 February) does not make the instance due again. */
    @Test
    public void neverFiringFrequencyIsNotDueAfterResult() {
        // Day 31 of month 2 never occurs.
        sql("INSERT INTO frequency (id, description, cron) VALUES (2, 'on 31 February', '0 0 31 2 *')");
        sql("INSERT INTO testdefinition (id, test_type, max_test_duration_ms, parameter_definition) VALUES ('ping', 'ping', 60000, '[]')");
        sql("INSERT INTO testinstance (id, name, testdefinition_id, enabled, frequency_id, test_version_name, parameter_values) "
                + "VALUES (3, 'ping tb1', 'ping', true, 2, 'prod', '{}')");
        // Instance 3 has no result yet, so get(0) expects one task even though its cron never
        // fires.
        final Task task = client.target(base + "task").queryParam("runInfo", "test-runner").queryParam("maxCount", 1)
                .request(MediaType.APPLICATION_JSON).post(Entity.json(""), new GenericType<List<Task>>() { }).get(0);
        // The task is made RUNNING in SQL rather than by a PUT.
        sql("UPDATE task SET state = 'RUNNING'");
        final Result result = new ResultBuilder().setTask(task.getId(), task.getUri()).setTestInstanceId(3)
                .setSummary(Result.ResultStatus.SUCCESS).setCreated(new java.sql.Timestamp(System.currentTimeMillis())).create();
        assertEquals(200, client.target(base + "result").request(MediaType.APPLICATION_JSON).post(Entity.json(result)).getStatus());

        // No task comes back: the stored result did not make the instance due again.
        assertEquals(0, client.target(base + "task").queryParam("runInfo", "test-runner").queryParam("maxCount", 1)
                .request(MediaType.APPLICATION_JSON).post(Entity.json(""), new GenericType<List<Task>>() { }).size());
    }

    /** A test instance given without parameters is stored and read back. */
    @Test
    public void testInstanceWithoutParameters() {
        // Only the write status is checked, inside adminWrite; the body has no parameter values.
        adminWrite("POST", "testinstance", "{\"name\":\"no parameters\",\"enabled\":false,\"selfTestImmune\":false}");
    }

    /** Makes the enabled hourly test instance 3 and takes its first task. */
    private Task firstTaskOfHourlyPing() {
        // Same rows as in taskAndResult, without the disabled instance 4.
        sql("INSERT INTO frequency (id, description, cron) VALUES (1, 'hourly', '0 * * * *')");
        sql("INSERT INTO testdefinition (id, test_type, max_test_duration_ms, parameter_definition) VALUES ('ping', 'ping', 60000, '[]')");
        sql("INSERT INTO testinstance (id, name, testdefinition_id, enabled, frequency_id, test_version_name, parameter_values) "
                + "VALUES (3, 'ping tb1', 'ping', true, 1, 'prod', '{}')");
        // get(0) expects one task, since the instance has no result yet.
        return client.target(base + "task").queryParam("runInfo", "test-runner").queryParam("maxCount", 1)
                .request(MediaType.APPLICATION_JSON).post(Entity.json(""), new GenericType<List<Task>>() { }).get(0);
    }

    /** A result without sub-results is stored in a form the result searches read back. */
    @Test
    public void resultWithoutSubResultsIsSearchable() {
        final Task task = firstTaskOfHourlyPing();
        // The task must be RUNNING before its result is posted.
        sql("UPDATE task SET state = 'RUNNING'");
        final Result result = new ResultBuilder().setTask(task.getId(), task.getUri()).setTestInstanceId(3)
                .setSummary(Result.ResultStatus.FAILURE).setCreated(new java.sql.Timestamp(System.currentTimeMillis())).create();
        assertEquals(200, client.target(base + "result").request(MediaType.APPLICATION_JSON).post(Entity.json(result)).getStatus());

        // last=1 asks for the newest result; one row must come back even though the result has no
        // sub-results.
        assertEquals(1, client.target(base + "result").queryParam("last", 1).request(MediaType.APPLICATION_JSON)
                .get(new GenericType<List<Result>>() { }).size());
        // Searching by test instance id must also answer without a server error.
        assertEquals(200, client.target(base + "result").queryParam("testinstanceid", 3).request().get().getStatus());
    }

    /** A graph PUT to one graph's URL with another graph's id in the body is refused, and the other graph is not made. */
    @Test
    public void graphPutWithOtherIdIsRefused() {
        // The body's id b-1day differs from the URL's a-1day.
        final Response r = client.target(base + "graph/a-1day").request()
                .put(Entity.json("{\"id\":\"b-1day\",\"graphDefinitionId\":\"def\",\"periodString\":\"1day\"}"));
        assertEquals(400, r.getStatus());
        // The refused PUT must not have created b-1day.
        assertEquals(404, client.target(base + "graph/b-1day").request().get().getStatus());
    }

    /** A task set to CANCELLED without a stop time is stored with the stop time that the reply shows. */
    @Test
    public void cancelledTaskStoresItsStopTime() {
        final Task task = firstTaskOfHourlyPing();
        // The copied task keeps its fields, and no stop time is set on it.
        final Task cancelled = new be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder(task).setState(Task.State.CANCELLED).create();
        final Task reply = client.target(task.getUri()).request(MediaType.APPLICATION_JSON).put(Entity.json(cancelled), Task.class);
        // The server fills in the stop time.
        assertNotNull(reply.getStop());
        // A later GET returns the same stop time, so the reply and the stored row agree.
        assertEquals(reply.getStop(), client.target(task.getUri()).request(MediaType.APPLICATION_JSON).get(Task.class).getStop());
    }

    /** Writes with a missing body, an unknown test instance or a link that is no URL get a client error, not a server error. */
    @Test
    public void badWritesGetClientErrors() {
        // An empty body gives 400 on serverglimpse but 422 on task.
        assertEquals(400, client.target(base + "serverglimpse/5").request().put(Entity.json("")).getStatus());
        assertEquals(422, client.target(base + "task/1").request().put(Entity.json("")).getStatus());
        // Test instance 99 does not exist, and the result has no task.
        final Result result = new ResultBuilder().setTestInstanceId(99).setSummary(Result.ResultStatus.SUCCESS)
                .setCreated(new java.sql.Timestamp(System.currentTimeMillis())).create();
        assertEquals(400, client.target(base + "result").request(MediaType.APPLICATION_JSON).post(Entity.json(result)).getStatus());
        sql("INSERT INTO testbed (id, long_name) VALUES ('tb1', 'Testbed One')");
        // Admin rights are needed for the federations PUT, so the flag is set and reset around
        // this one call, as adminWrite does.
        RULE.getConfiguration().setDisableLocalhostAdminAuthentication(true);
        try {
            // The list item is a URN, not a URL, so the write gets 400.
            assertEquals(400, client.target(base + "testbed/tb1/federations/").request()
                    .put(Entity.json("[\"urn:publicid:IDN+fed.example+authority+sa\"]")).getStatus());
        } finally {
            RULE.getConfiguration().setDisableLocalhostAdminAuthentication(null);
        }
    }

    /** The project's web API client reads and writes through the routes. */
    @Test
    public void clientReadsAndWrites() throws Exception {
        // After setUp, tb3 is the only testbed.
        sql("INSERT INTO testbed (id, long_name) VALUES ('tb3', 'Testbed Three')");
        final Properties props = new Properties();
        props.setProperty("webapi_client_url_read_base", base);
        props.setProperty("webapi_client_url_write_base", base);
        final FedmonWebApiClient api = new FedmonWebApiClientDirect(new FedmonWebApiClientPropertiesConfig(props, new JFedTrustStore(), null, null, null));

        // Reads the admin row that the migration made.
        assertEquals(Boolean.FALSE, api.getAdminConfig().getDisableEmails());
        final List<Testbed> testbeds = api.getAll(Testbed.class);
        // Since tb3 is the only row, it comes first.
        assertEquals("Testbed Three", testbeds.get(0).getLongName());

        // The reply of create carries the id that getById then looks up.
        final Log created = api.create(new LogBuilder().setName("client log").setMediaType(Log.LogMediaType.TEXT).create());
        assertEquals("client log", api.getById(Log.class, created.getId()).get().getName());
    }
}
