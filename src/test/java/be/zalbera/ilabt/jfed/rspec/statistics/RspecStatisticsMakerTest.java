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
        assertEquals(3, stats.getCountRawTotal());
        assertEquals(10, stats.getCountVm());
        assertEquals(10, stats.getCountVmTotal());
        assertEquals(13, stats.getCountTotal());
        // with both raw PCs and VMs seen, the summary count is the raw PC count
        assertEquals(2, stats.getCount());
        assertEquals(1, stats.getSkippedCount());
    }

    @Test
    public void unreadableAdvertisementGivesMinusOne() {
        RSpecStatistics stats = new RspecStatisticsMaker().make("<rspec", false, server(), null).getKey();
        assertEquals(-1, stats.getCount());
        assertTrue(stats.isCountErrors());
    }
}
