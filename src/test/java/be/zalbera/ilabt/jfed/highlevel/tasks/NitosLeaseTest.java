/*
 * Checks the NITOS lease helpers of CreateSliverTask in two linked steps. First it builds a
 * request carrying one lease for a one-hour window. Then it reads a manifest to find which
 * requested nodes lack that lease. The request from the first step is passed into the check, so
 * the lease id is what ties the two steps together.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

/** NITOS reservations: every node of the server gets the lease, and a manifest node without lease counts as failed. */
public class NitosLeaseTest {
    /**
     * Component manager URN used as the server's default and on every node in the request and
     * manifest, so all nodes belong to the server under test.
     */
    private static final String CM = "urn:publicid:IDN+omf:nitos+authority+cm";
    /**
     * Two exclusive nodes with component ids and no lease of their own; the lease is added by the
     * helper below.
     */
    private static final String REQUEST = "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">"
            + "<node client_id=\"a\" component_id=\"urn:publicid:IDN+omf:nitos+node+node1\" component_manager_id=\"" + CM + "\" exclusive=\"true\"/>"
            + "<node client_id=\"b\" component_id=\"urn:publicid:IDN+omf:nitos+node+node2\" component_manager_id=\"" + CM + "\" exclusive=\"true\"/>"
            + "</rspec>";

    @Test
    public void leaseOnEveryNodeAndMissingLeaseFails() throws Exception {
        Server server = new ServerBuilder().setId(1).setName("nitos").setDefaultComponentManagerUrn(CM).create();
        // Truncated to whole seconds so the window starts on a round value; the end is exactly one
        // hour later.
        Instant start = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        ModelRspec request = CreateSliverTask.createRequestWithNitosLease(REQUEST, server, start, start.plus(1, ChronoUnit.HOURS));
        // Two nodes but a single lease: each node is expected to refer to that one lease by
        // CreateSliverTask.NITOS_LEASE_ID and to nothing else.
        assertEquals(1, request.getLeases().size());
        request.getNodes().forEach(n -> assertEquals(List.of(CreateSliverTask.NITOS_LEASE_ID), n.getLeaseIdRefs()));

        // Node a carries an ol:lease_ref to the lease id and node b carries none; the ol prefix is
        // declared on the root element so the ref can be read.
        String manifest = "<rspec type=\"manifest\" xmlns=\"http://www.geni.net/resources/rspec/3\" xmlns:ol=\"http://nitlab.inf.uth.gr/schema/sfa/rspec/1\">"
                + "<node client_id=\"a\" component_id=\"urn:publicid:IDN+omf:nitos+node+node1\" component_manager_id=\"" + CM + "\"><ol:lease_ref id_ref=\"" + CreateSliverTask.NITOS_LEASE_ID + "\"/></node>"
                + "<node client_id=\"b\" component_id=\"urn:publicid:IDN+omf:nitos+node+node2\" component_manager_id=\"" + CM + "\"/></rspec>";
        // Only node2, the node without a lease_ref, is expected back, as a parsed GeniUrn in a
        // one-element list.
        assertEquals(List.of(GeniUrn.parse("urn:publicid:IDN+omf:nitos+node+node2")), CreateSliverTask.checkForFailedNitosReservations(manifest, server, request));
    }
}
