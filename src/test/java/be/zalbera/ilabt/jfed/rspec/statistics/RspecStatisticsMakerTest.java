/*
 * Runs RspecStatisticsMaker.make over the bundled advertisement and over inline ones, taking the
 * statistics from the key of what it returns. The server is a Mockito mock that answers only
 * getUrnTld. The tests trace how availability, VM type slots and ignored hardware types feed the
 * raw, VM, total and skipped counts, and that unreadable input gives -1.
 */
package be.zalbera.ilabt.jfed.rspec.statistics;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/** Count the resources of an advertisement (the monitoring's list-resources statistics). */
public class RspecStatisticsMakerTest {
    /**
     * Only getUrnTld is stubbed, and other getters return Mockito defaults such as null, 0 or
     * false.
     */
    private static Server server() {
        Server server = mock(Server.class);
        when(server.getUrnTld()).thenReturn("wall2.example.org");
        return server;
    }

    @Test
    public void countsRawPcsAndVmSlots() throws Exception {
        String ad;
        try (InputStream in = getClass().getResourceAsStream("/rspec/advertisement.xml")) {
            ad = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        RSpecStatistics stats = new RspecStatisticsMaker().make(ad, false, server(), null).getKey();

        // n1 is not available: only in the totals; v1 is a shared VM host with 10 slots
        assertEquals(2, stats.getCountRaw());
        // The totals include unavailable n1: 3 raw PCs plus the 10 VM slots gives 13.
        assertEquals(3, stats.getCountRawTotal());
        assertEquals(10, stats.getCountVm());
        assertEquals(10, stats.getCountVmTotal());
        assertEquals(13, stats.getCountTotal());
        // with both raw PCs and VMs seen, the summary count is the raw PC count
        assertEquals(2, stats.getCount());
        // The one skipped node is unavailable n1.
        assertEquals(1, stats.getSkippedCount());
    }

    @Test
    public void unreadableAdvertisementGivesMinusOne() {
        // The truncated "<rspec" cannot be parsed, so the count is -1 and the error flag is set
        // instead of an exception.
        RSpecStatistics stats = new RspecStatisticsMaker().make("<rspec", false, server(), null).getKey();
        assertEquals(-1, stats.getCount());
        assertTrue(stats.isCountErrors());
    }

    @Test
    public void unavailableVmNodeIsNotCountedAsAvailable() {
        // v1 is available with 10 slots and v2 is unavailable with 5. The count is 10, the total
        // is 10+5=15, and v2 is the one skipped node.
        String ad = "<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" xmlns:emulab=\"http://www.protogeni.net/resources/rspec/ext/emulab/1\" type=\"advertisement\">"
                + "<node component_id=\"urn:publicid:IDN+wall2.example.org+node+v1\" component_manager_id=\"urn:publicid:IDN+wall2.example.org+authority+cm\" component_name=\"v1\" exclusive=\"false\">"
                + "<hardware_type name=\"pcvm\"><emulab:node_type type_slots=\"10\"/></hardware_type><available now=\"true\"/></node>"
                + "<node component_id=\"urn:publicid:IDN+wall2.example.org+node+v2\" component_manager_id=\"urn:publicid:IDN+wall2.example.org+authority+cm\" component_name=\"v2\" exclusive=\"false\">"
                + "<hardware_type name=\"pcvm\"><emulab:node_type type_slots=\"5\"/></hardware_type><available now=\"false\"/></node>"
                + "</rspec>";
        RSpecStatistics stats = new RspecStatisticsMaker().make(ad, false, server(), null).getKey();

        assertEquals(10, stats.getCount());
        assertEquals(15, stats.getCountTotal());
        assertEquals(1, stats.getSkippedCount());
    }

    @Test
    public void ignoredVmNodeIsNotCounted() {
        String ad = "<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" xmlns:emulab=\"http://www.protogeni.net/resources/rspec/ext/emulab/1\" type=\"advertisement\">"
                + "<node component_id=\"urn:publicid:IDN+wall2.example.org+node+v1\" component_manager_id=\"urn:publicid:IDN+wall2.example.org+authority+cm\" component_name=\"v1\" exclusive=\"false\">"
                + "<hardware_type name=\"pcvm\"><emulab:node_type type_slots=\"10\"/></hardware_type><available now=\"true\"/></node>"
                + "<node component_id=\"urn:publicid:IDN+wall2.example.org+node+s1\" component_manager_id=\"urn:publicid:IDN+wall2.example.org+authority+cm\" component_name=\"s1\" exclusive=\"false\">"
                + "<hardware_type name=\"switch\"/><hardware_type name=\"pcvm\"><emulab:node_type type_slots=\"5\"/></hardware_type><available now=\"true\"/></node>"
                + "</rspec>";
        RSpecStatistics stats = new RspecStatisticsMaker().make(ad, false, server(), null).getKey();

        // s1 lists the ignored type "switch", so its slots count nowhere
        assertEquals(10, stats.getCount());
        // The total is also 10, so a node with an ignored type is left out of the totals as well.
        assertEquals(10, stats.getCountTotal());
    }

    @Test
    public void hardwareTypeWithoutNameKeepsNodeCounted() {
        // n2's hardware_type has no name, yet both nodes count as raw: 2 raw and 2 in total.
        String ad = "<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"advertisement\">"
                + "<node component_id=\"urn:publicid:IDN+wall2.example.org+node+n1\" component_manager_id=\"urn:publicid:IDN+wall2.example.org+authority+cm\" component_name=\"n1\" exclusive=\"true\">"
                + "<hardware_type name=\"pc\"/><available now=\"true\"/></node>"
                + "<node component_id=\"urn:publicid:IDN+wall2.example.org+node+n2\" component_manager_id=\"urn:publicid:IDN+wall2.example.org+authority+cm\" component_name=\"n2\" exclusive=\"true\">"
                + "<hardware_type/><available now=\"true\"/></node>"
                + "</rspec>";
        RSpecStatistics stats = new RspecStatisticsMaker().make(ad, false, server(), null).getKey();

        assertEquals(2, stats.getCountRaw());
        assertEquals(2, stats.getCountTotal());
    }
}
