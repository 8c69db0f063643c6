/*
 * Starts one HTTP server on a free loopback port before the tests run, points the
 * jfed.sparql.endpoint system property at its /sparql path, and starts the JavaFX toolkit. The
 * server stores the decoded query of each request in lastQuery and always answers with the same
 * two-row SPARQL JSON result. The search test starts SparqlService on the FX thread and passes its
 * value or its exception to the test thread through a CompletableFuture. The other two tests check
 * query validation and filter templates without sending any request.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology;

import be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.model.SimpleQueryFilter;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.model.query.SparqlService;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The ontology node search of the RSpec editor: {@link SparqlService} sends the node query with the user's
 * restrictions to the SPARQL endpoint (here a small endpoint on loopback, chosen with -Djfed.sparql.endpoint) and
 * turns the answer into node infos, with or without a location.
 */
public class SparqlServiceTest {
    /**
     * Component manager URN that the server returns in both bindings; the search test compares the
     * parsed node's component manager with it.
     */
    private static final String CM = "urn:publicid:IDN+standin.example+authority+cm";
    private static HttpServer server;
    /**
     * The server's handler thread writes it and the test thread reads it after the future
     * completes, hence an AtomicReference; it holds only the most recent request's query.
     */
    private static final AtomicReference<String> lastQuery = new AtomicReference<>();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 makes the OS pick a free port, which the system property line reads back; a
        // backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sparql", exchange -> {
            // A GET carries the query in the URL; when there is none, the form-encoded request
            // body is read instead, so either request style fills lastQuery.
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery == null)
                rawQuery = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only the query= parameter is kept: substring(6) drops that prefix before decoding,
            // so query=SELECT%20%3Fnode becomes SELECT ?node.
            for (String param : rawQuery.split("&"))
                if (param.startsWith("query="))
                    lastQuery.set(URLDecoder.decode(param.substring(6), StandardCharsets.UTF_8));
            // The first binding has node, cm, lat and lon, while the second has no lat or lon;
            // this is how the search test covers a node without a location.
            String json = "{\"head\":{\"vars\":[\"node\",\"cm\",\"lat\",\"lon\"]},\"results\":{\"bindings\":["
                    + "{\"node\":{\"type\":\"uri\",\"value\":\"urn:publicid:IDN+standin.example+node+pc1\"},"
                    + "\"cm\":{\"type\":\"uri\",\"value\":\"" + CM + "\"},"
                    + "\"lat\":{\"type\":\"literal\",\"datatype\":\"http://www.w3.org/2001/XMLSchema#double\",\"value\":\"51.02\"},"
                    + "\"lon\":{\"type\":\"literal\",\"datatype\":\"http://www.w3.org/2001/XMLSchema#double\",\"value\":\"3.71\"}},"
                    + "{\"node\":{\"type\":\"uri\",\"value\":\"urn:publicid:IDN+standin.example+node+pc2\"},"
                    + "\"cm\":{\"type\":\"uri\",\"value\":\"" + CM + "\"}}"
                    + "]}}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/sparql-results+json");
            // The exact body length is sent as the content length, so the whole array has to be
            // written before the stream closes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Set after start() so the bound port is known, and before any SparqlService is created in
        // the tests.
        System.setProperty("jfed.sparql.endpoint", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/sparql");

        // JavaFX has to be running because the search test starts the service through
        // Platform.runLater.
        GuiTestSupport.startFx();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void searchReturnsTheNodesOfTheEndpoint() throws Exception {
        // Carries the result of the service's FX-thread callbacks over to the waiting test thread.
        CompletableFuture<Set<SparqlService.NodeInfo>> result = new CompletableFuture<>();
        // The service is created, configured and started on the FX thread, where its onSucceeded
        // and onFailed handlers also run.
        Platform.runLater(() -> {
            SparqlService service = new SparqlService();
            service.setNodeRestrictions("?node omnlc:hasComponentName \"pc1\"");
            assertTrue(service.isValidQuery());
            service.setOnSucceeded(e -> result.complete(service.getValue()));
            service.setOnFailed(e -> result.completeExceptionally(service.getException()));
            service.start();
        });
        // Waits at most 30 seconds; when the service failed, its exception is rethrown here
        // wrapped in an ExecutionException.
        Set<SparqlService.NodeInfo> nodes = result.get(30, TimeUnit.SECONDS);

        // (?s) lets .* match across line breaks and \\s+ accepts any whitespace, so the
        // restriction only needs to appear somewhere in the query that was sent; the query itself
        // serves as the failure message.
        assertTrue(lastQuery.get(), lastQuery.get().matches("(?s).*omnlc:hasComponentName\\s+\"pc1\".*"));
        assertEquals(2, nodes.size());
        // The test does not rely on result order: each node is found by the suffix of its
        // component URN.
        SparqlService.NodeInfo pc1 = nodes.stream().filter(n -> n.getComponentUrn().toString().endsWith("pc1")).findFirst().get();
        assertEquals(CM, pc1.getComponentManagerUrn().toString());
        assertEquals(51.02, pc1.getLatitude(), 0.0001);
        SparqlService.NodeInfo pc2 = nodes.stream().filter(n -> n.getComponentUrn().toString().endsWith("pc2")).findFirst().get();
        // pc2's binding has no lat, so its latitude is expected to be null, not zero.
        assertNull(pc2.getLatitude());
    }

    @Test
    public void badRestrictionIsNotAValidQuery() {
        SparqlService service = new SparqlService();
        // An unclosed FILTER( is expected to make the assembled query invalid.
        service.setNodeRestrictions("FILTER(");
        assertFalse(service.isValidQuery());
    }

    @Test
    public void simpleFilterFillsItsTemplateWithItsValues() {
        // The anonymous subclass overrides getName and isValid; its instance initializer calls
        // setValues, which fills the template's two %s placeholders in order, so cpu_value1 and
        // 2000 give FILTER(?cpu_value1 > 2000).
        SimpleQueryFilter filter = new SimpleQueryFilter("FILTER(?%s > %s)") {
            { setValues("cpu_value1", 2000); }
            @Override public String getName() { return "CPU"; }
            @Override public boolean isValid() { return true; }
        };
        assertEquals("FILTER(?cpu_value1 > 2000)", filter.createFilter());
    }
}
