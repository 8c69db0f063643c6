/*
 * Parses one GTS topology text with GtsDslReader and checks the model it builds. It then writes
 * the model with GtsDslWriter and expects a second read and write to give the same text. Two
 * further cases check parse errors and that adjacencies survive setAdjacencies.
 */
package be.zalbera.ilabt.jfed.gts;

import be.zalbera.ilabt.jfed.gts.model.GtsHost;
import be.zalbera.ilabt.jfed.gts.model.GtsLink;
import be.zalbera.ilabt.jfed.gts.model.GtsOfx;
import be.zalbera.ilabt.jfed.gts.model.GtsType;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;
import org.junit.Test;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** Reads a small GTS topology DSL text into the model and writes it back. */
public class GtsDslReaderWriterTest {

    /**
     * Statements are split by newlines or semicolons, and numeric settings such as disk,
     * controllerPort, capacity and lineRate appear as quoted strings that the reader turns into
     * integers.
     */
    private static final String DSL = String.join("\n",
            "// two hosts behind a switch",
            "Topo {",
            "  description = \"small net\"",
            "  type Pair { host { id = \"a\" } }",
            "  host { id = \"h1\"; location = \"AMS\"; layoutX = 12.5; image = \"debian\"; disk = \"20\"",
            "    port { id = \"eth0\" } }",
            "  ofx { id = \"sw\"; controllerPort = \"6633\"; port { id = \"p1\" } }",
            "  link { id = \"l1\"; capacity = \"100\"",
            "    port { id = \"src\" }",
            "    port { id = \"dst\" } }",
            "  port { id = \"ext\"; lineRate = \"10\"; directionality = \"biDir\" }",
            "  adjacency h1.eth0, l1.src",
            "  adjacency sw.p1, ext",
            "}");

    private static GtsType read(String text) {
        return new GtsDslReader(new StringReader(text)).call();
    }

    @Test
    public void readsTopologyAndWritesItBack() throws Exception {
        GtsType topo = read(DSL);
        assertEquals("Topo", topo.getName());
        assertFalse(topo.isDefinition());
        assertEquals("small net", topo.getDescription());
        assertEquals(1, topo.getTypes().size());
        assertTrue(topo.getTypes().get(0).isDefinition());
        // Only h1 and sw count as nodes; the host inside type Pair belongs to that type.
        assertEquals(2, topo.getNodes().size());
        GtsHost h1 = (GtsHost) topo.getNodes().get(0);
        assertEquals("AMS", h1.getLocation());
        // layoutX in the text is read into the editor X coordinate.
        assertEquals(12.5, h1.getEditorX(), 0);
        assertEquals(Integer.valueOf(20), h1.getDisk());
        assertTrue(h1.getPorts().containsKey("eth0"));
        assertEquals(Integer.valueOf(6633), ((GtsOfx) topo.getNodes().get(1)).getControllerPort());
        GtsLink link = topo.getLinks().get(0);
        assertEquals(Integer.valueOf(100), link.getCapacity());
        assertEquals(2, link.getPorts().size());
        assertEquals(Integer.valueOf(10), topo.getPorts().get("ext").getLineRate());
        assertEquals(2, topo.getAdjacencies().size());
        // A dotted reference such as h1.eth0 gives a parent id and a port id, while the bare ext,
        // a port declared at topology level, gives a null parent.
        assertEquals("h1", topo.getAdjacencies().get(0).getPortId1().getParentId());
        assertNull(topo.getAdjacencies().get(1).getPortId2().getParentId());

        String written = new GtsDslWriter(topo).call();
        // The writer indents with tabs and writes the type definition first inside the topology
        // block.
        assertTrue(written, written.startsWith("Topo {\n\ttype Pair {\n"));
        assertTrue(written, written.contains("\tadjacency h1.eth0, l1.src\n"));
        // what the writer writes, the reader reads back to the same text
        assertEquals(written, new GtsDslWriter(read(written)).call());
    }

    @Test
    public void syntaxErrorsAndBadNestingAreRejected() {
        try {
            // A property with no value must raise GtsDslParseException, whose message carries the
            // position of the error.
            read("Topo { host { id = } }");
            fail("syntax error accepted");
        } catch (GtsDslReader.GtsDslParseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error at [1,"));
        }
        try {
            // Nesting is checked while reading: a host inside a host is refused even though each
            // block is valid on its own.
            read("Topo { host { id = \"h\"; host { id = \"x\" } } }");
            fail("host in host accepted");
        } catch (GtsDslReader.GtsDslParseException e) {
            assertEquals("Node cannot have a child node type!", e.getMessage());
        }
    }

    @Test
    public void adjacenciesKeptBySetAdjacenciesStayRegistered() {
        // The cast relies on the reader building an FXGtsType, whose adjacency lookup this case
        // needs.
        FXGtsType topo = (FXGtsType) read(DSL);
        List<GtsType.Adjacency> kept = new ArrayList<>(topo.getAdjacencies());
        // Setting the adjacencies to a copy of the current list must keep each one known to
        // getAdjacencyInfo, both by the adjacency and by the port ext that one of them uses.
        topo.setAdjacencies(kept);
        for (GtsType.Adjacency adjacency : kept)
            assertNotNull(String.valueOf(adjacency), topo.getAdjacencyInfo(adjacency));
        assertNotNull(topo.getAdjacencyInfo(topo.getPortById("ext")));
    }
}
