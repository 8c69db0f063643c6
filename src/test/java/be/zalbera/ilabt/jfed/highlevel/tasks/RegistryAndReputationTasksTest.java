/*
 * Runs the Emulab registry task and the two reputation tasks through the real task thread and
 * Guice wiring, with a loopback HTTP server answering the extra services. start() edits the
 * testbeds.json that TestbedStandIn wrote, adding a ProtoGeni.SA and a reputation service that
 * point at that HTTP server. Only then does it build the server, user and injector from the file.
 * Every handler goes through reply, which records the request in requests, so tests inspect the
 * last entry to see what was sent. stop() stops the task thread, then the HTTP server, then
 * TestbedStandIn.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.BasicAuthoritiesModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.DirectUserModule;
import be.zalbera.ilabt.jfed.PostLoginCoreModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.HighLevelModule;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUser;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.*;

/**
 * The tasks that talk to servers beside the testbed: the ProtoGENI registry of an Emulab user authority and the
 * reputation service. Both are listed in the testbed directory and answered here by a loopback HTTP server.
 */
public class RegistryAndReputationTasksTest {
    /**
     * Slice URN under TestbedStandIn's authority; the /pgsa handler lists it and the tests look it
     * up in SfaModel afterwards.
     */
    private static final String REGISTRY_SLICE = "urn:publicid:IDN+" + TestbedStandIn.AUTHORITY + "+slice+portalslice";
    private TestbedStandIn standIn;
    private HttpServer http;
    /**
     * Handlers run on the HTTP server's threads while tests read on the main thread, hence a
     * copy-on-write list; each entry is method, URI and request body joined by spaces.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HighLevelTaskFactory hltf;
    private TaskThread taskThread;
    private Server server;
    private Injector injector;

    /**
     * Records the request, then answers status 200 with the body. The length passed to
     * sendResponseHeaders is the UTF-8 byte count, not the character count, so a fixed-length
     * reply matches what is written. close() ends the exchange.
     */
    private void reply(HttpExchange ex, String contentType, String body) throws IOException {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // testbeds.json is read from this directory below, so TestbedStandIn must have written it
        // here.
        Path dir = Files.createTempDirectory("standin");
        standIn = new TestbedStandIn(0, dir, 0);
        // Port 0 lets the OS pick a free port; base is built from the actual port once the server
        // has started.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every call to /pgsa gets the same XML-RPC struct: code 0, a value whose slices array
        // holds only REGISTRY_SLICE, and an empty output.
        http.createContext("/pgsa", ex -> reply(ex, "text/xml", "<?xml version=\"1.0\"?><methodResponse><params><param><value><struct>"
                + "<member><name>code</name><value><int>0</int></value></member>"
                + "<member><name>value</name><value><struct><member><name>slices</name><value><array><data>"
                + "<value><string>" + REGISTRY_SLICE + "</string></value></data></array></value></member></struct></value></member>"
                + "<member><name>output</name><value><string></string></value></member>"
                + "</struct></value></param></params></methodResponse>"));
        // Fixed JSON replies: one pending questionnaire with id q1, and an empty object for a
        // submitted score.
        http.createContext("/reputation/questionnaires/pending", ex -> reply(ex, "application/json", "[{\"id\":\"q1\"}]"));
        http.createContext("/reputation/reputation", ex -> reply(ex, "application/json", "{}"));
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();

        // the stand-in's testbed also lists a ProtoGENI SA and a reputation service
        ObjectMapper mapper = new ObjectMapper();
        // Read untyped as lists and maps so the first testbed's first server can be edited in
        // place and written back before any module reads the file.
        List<Map<String, Object>> testbeds = mapper.readValue(dir.resolve("testbeds.json").toFile(), List.class);
        Map<String, Object> serverJson = ((List<Map<String, Object>>) testbeds.get(0).get("servers")).get(0);
        List<Map<String, Object>> services = (List<Map<String, Object>>) serverJson.get("services");
        // Map.of is immutable, so each entry is copied into a LinkedHashMap; both new services
        // reuse SA_URN and point at the loopback server, the reputation URL ending in a slash
        // before the handler paths.
        services.add(new LinkedHashMap<>(Map.of("id", 5, "api", "ProtoGeni.SA", "apiVersion", "1", "url", base + "/pgsa", "urn", TestbedStandIn.SA_URN)));
        services.add(new LinkedHashMap<>(Map.of("id", 6, "api", "Fed4Fire.ReputationService", "apiVersion", "1", "url", base + "/reputation/", "urn", TestbedStandIn.SA_URN)));
        mapper.writeValue(dir.resolve("testbeds.json").toFile(), testbeds);

        // Must come after the rewrite: this module is given the file path, and the first injector
        // reads the servers from it to take server 0.
        CorePreferencesModule prefs = new CorePreferencesModule(dir.resolve("testbeds.json").toString());
        server = Guice.createInjector(new BasicAuthoritiesModule(), new PreLoginCoreModule(), prefs).getInstance(TestbedInfoSource.class).getServers().get(0);
        // The PEM is parsed only for its URN, private key and certificate chain; SimpleGeniUser
        // rebinds them to the server from the edited directory.
        GeniUser loaded = new GeniUserFactory(null).createGeniUser(new String(Files.readAllBytes(standIn.getUserPemFile()), StandardCharsets.UTF_8), null, null, null);
        GeniUser user = new SimpleGeniUser(server, loaded.getUserUrn(), loaded.getPrivateKey(), loaded.getClientCertificateChain(), null, null);
        // Second injector, adding the user and HighLevelModule; hltf, taskThread and the tests'
        // SfaModel lookups all come from this one injector.
        injector = Guice.createInjector(new BasicAuthoritiesModule(), new DirectUserModule(user), new PreLoginCoreModule(),
                new PostLoginCoreModule(), new HighLevelModule(), prefs);
        hltf = injector.getInstance(HighLevelTaskFactory.class);
        taskThread = injector.getInstance(TaskThread.class);
    }

    @After
    public void stop() {
        // The task thread is asked to stop first, then the HTTP server stops with no delay, then
        // TestbedStandIn closes.
        taskThread.requestStop();
        http.stop(0);
        standIn.close();
    }

    /**
     * Queues the task on the shared task thread and blocks until it completes; callers read state
     * and exception from the returned execution.
     */
    private <T extends Task> TaskExecution<T> run(T task) throws InterruptedException {
        TaskExecution<T> execution = taskThread.addTask(task);
        execution.waitUntilCompleted();
        return execution;
    }

    @Test
    public void emulabRegistryAddsTheSlicesTheRegistryHolds() throws Exception {
        EmulabRegistryTask task = hltf.emulabRegistry(server);
        // The exception text is the assert message, so a failed run shows its cause, not only the
        // wrong state.
        assertEquals(String.valueOf(run(task).getException()), TaskExecution.TaskState.SUCCESS, task.getLastExecution().getState());
        assertEquals(List.of(GeniUrn.parse(REGISTRY_SLICE)), task.getSlices());
        assertNotNull(injector.getInstance(SfaModel.class).getSlice(GeniUrn.parse(REGISTRY_SLICE)));
        // The last recorded request must be an XML-RPC Resolve call sent to the registry.
        assertTrue(requests.get(requests.size() - 1), requests.get(requests.size() - 1).contains("<methodName>Resolve</methodName>"));
    }

    @Test
    public void reputationQuestionnairesAreListedAndScoresSent() throws Exception {
        // logExistSlice puts the slice into the model so the reputation tasks have a slice to act
        // on.
        Slice slice = injector.getInstance(SfaModel.class).logExistSlice(GeniUrn.parse(REGISTRY_SLICE));
        ListPendingReputationQuestionnairesTask list = hltf.listPendingReputationQuestionnaires(slice);
        assertEquals(String.valueOf(run(list).getException()), TaskExecution.TaskState.SUCCESS, list.getLastExecution().getState());
        assertEquals(1, list.getPendingQuestionnaires().size());

        GeniUrn sliver = GeniUrn.parse("urn:publicid:IDN+" + TestbedStandIn.AUTHORITY + "+sliver+7");
        // Scores 5, 4 and 3 for one sliver; the check below finds the 5 as "overall" in the posted
        // JSON.
        TaskExecution<RegisterReputationTask> reg = run(hltf.registerReputation(slice, List.of(sliver), 5, 4, 3));
        assertEquals(String.valueOf(reg.getException()), TaskExecution.TaskState.SUCCESS, reg.getState());
        String sent = requests.get(requests.size() - 1);
        assertTrue(sent, sent.startsWith("POST /reputation/reputation") && sent.contains(sliver.toString()) && sent.contains("\"overall\":5"));

        // without a slice there is nothing to ask: the task fails instead of reporting no questionnaires
        ListPendingReputationQuestionnairesTask none = hltf.listPendingReputationQuestionnaires(null);
        // A null slice makes the task fail, and the questionnaire list stays null rather than
        // empty.
        assertEquals(TaskExecution.TaskState.FAILED, run(none).getState());
        assertNull(none.getPendingQuestionnaires());
    }
}
