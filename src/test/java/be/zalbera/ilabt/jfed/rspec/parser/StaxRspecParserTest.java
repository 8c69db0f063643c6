/*
 * Parses RSpec fixtures into every model kind and writes them back, reads login data from
 * manifests, and compares RSpecs with RspecCompare. It covers delay and BonFIRE node extensions
 * and a parse error. A round trip counts as passing only when RspecCompare reports no differences
 * between the written and the original XML, so changes to the writer show up here.
 */
package be.zalbera.ilabt.jfed.rspec.parser;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.bonfire.BonfireNodeInfo;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.LinkSetting;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.BonfireRspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.DelayRspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecFactory;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

/** The RSpec jobs: parse into each model kind and write back, read logins from a manifest, compare two RSpecs. */
public class StaxRspecParserTest {
    private static String resource(String name) throws IOException {
        try (InputStream in = StaxRspecParserTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void requestRoundTripsThroughEachModelType() throws Exception {
        String xml = resource("/rspec/request-two-nodes.xml");
        // Loops over every ModelRspecType value, so a new model kind is round-tripped without
        // changing the test.
        for (ModelRspecType type : ModelRspecType.values()) {
            RequestRspecSource source = new RequestRspecSource(xml, type);
            ModelRspec model = source.getModelRspec(type);
            // A null model fails with the source's last invalid-RSpec exception in the message, so
            // a failing model kind shows why it failed.
            assertNotNull(type + " parse failed: " + source.getLastInvalidRspecException(), model);
            assertEquals(type, model.getModelRspecType());
            assertEquals(2, model.getNodes().size());
            RspecNode server = model.getNodeByClientId("server");
            assertEquals("urn:publicid:IDN+wall2.example.org+image+emulab-ops:UBUNTU22-64-STD", server.getOsImageUrn());
            assertTrue(server.getRoutableControlIp());
            // A delta of 0.0 demands the exact editor coordinate 100.0 from the fixture.
            assertEquals(100.0, server.getEditorX(), 0.0);
            RspecLink link = model.getLinkByClientId("link0");
            assertEquals(2, link.getInterfaces().size());
            // assertSame requires the interface found through the model to point back to this very
            // link object, not an equal copy.
            assertSame(link, model.getInterfaceByClientId("client:if0").getLink());
            // Settings are looked up by a source and destination interface pair. This direction
            // must give 100000 Kbps and 20 ms, with no packet loss set.
            LinkSetting setting = link.getLinkSettingByClientIds("server:if0", "client:if0");
            assertEquals(100000, setting.getCapacity_Kbps());
            assertEquals(20, setting.getLatency_ms());
            assertFalse(setting.isPacketLossSet());

            // The written XML comes first and the fixture second; the two labels name them in any
            // reported difference.
            RspecCompare compare = new RspecCompare(model.toGeni3Rspec(), xml, "written", "original");
            assertTrue(type + ": " + RspecCompare.differencesListToString(compare.getDifferences()), compare.isEqual());
            // No model kind may report that it loses data from this request.
            assertFalse(source.isLosingData(type));
        }
    }

    @Test
    public void manifestGivesLoginsOfRequestNode() throws Exception {
        ModelRspec request = new RequestRspecSource(resource("/rspec/request-two-nodes.xml"), ModelRspecType.BASIC).getModelRspec();
        ManifestRspecSource manifest = new ManifestRspecSource(resource("/rspec/manifest-one-node.xml"), ModelRspecType.BASIC);

        // Login data for the request's server node is read from the manifest. The second of the
        // two entries must be bob on port 2222.
        List<BasicStringRspec.LoginService> logins = manifest.getNodeLoginInfo(request.getNodeByClientId("server"));
        assertEquals(2, logins.size());
        assertEquals("bob", logins.get(1).getUsername());
        assertEquals(2222, logins.get(1).getPort());
        // The IMMUTABLE model of the same manifest carries the sliver id and the host name of the
        // node.
        RspecNode node = manifest.getModelRspec(ModelRspecType.IMMUTABLE).getNodeByClientId("server");
        assertEquals("urn:publicid:IDN+wall2.example.org+sliver+101", node.getSliverId().getValue());
        assertEquals("server.exp.wall2.example.org", node.getHostName());
    }

    @Test
    public void manifestLoginWithoutPortGivesPort22() throws Exception {
        // The login element has no port attribute, so the expected port 22 comes from the reader's
        // default.
        String xml = "<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"manifest\">"
                + "<node client_id=\"server\" component_manager_id=\"urn:publicid:IDN+wall2.example.org+authority+cm\" component_id=\"urn:publicid:IDN+wall2.example.org+node+n1\">"
                + "<services><login authentication=\"ssh-keys\" hostname=\"n1.wall2.example.org\" username=\"alice\"/></services></node></rspec>";
        ManifestRspecSource manifest = new ManifestRspecSource(xml, ModelRspecType.BASIC);

        List<BasicStringRspec.LoginService> logins = manifest.getNodeLoginInfo(manifest.getModelRspec().getNodeByClientId("server"));
        assertEquals(1, logins.size());
        assertEquals("alice", logins.get(0).getUsername());
        assertEquals(22, logins.get(0).getPort());
    }

    @Test
    public void compareIgnoresChildOrderButReportsChangedAttribute() throws Exception {
        // a and b differ only in node order and whitespace; c also adds exclusive to node a, which
        // must be the only reported difference.
        String a = "<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"request\"><node client_id=\"a\"/><node client_id=\"b\"/></rspec>";
        String b = "<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"request\">\n <node client_id=\"b\"/>\n <node client_id=\"a\"/>\n</rspec>";
        String c = "<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"request\"><node client_id=\"b\"/><node client_id=\"a\" exclusive=\"true\"/></rspec>";
        assertTrue(new RspecCompare(a, b, "a", "b").isEqual());
        RspecCompare changed = new RspecCompare(a, c, "a", "c");
        assertFalse(changed.isEqual());
        assertEquals(1, changed.getDifferences().size());
        assertTrue(changed.getDifferences().get(0).toString().contains("exclusive"));
    }

    @Test
    public void delayNodeKeepsItsPipesInFxModelAndCopy() throws Exception {
        // A delay node with one pipe from d:if0 to d:if1 at capacity 1000 and latency 5, inside
        // the delay extension namespace.
        String xml = "<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"request\">"
                + "<node client_id=\"d\"><sliver_type name=\"delay\"><delay:sliver_type_shaping xmlns:delay=\"http://www.protogeni.net/resources/rspec/ext/delay/1\">"
                + "<delay:pipe source=\"d:if0\" dest=\"d:if1\" capacity=\"1000\" latency=\"5\"/></delay:sliver_type_shaping></sliver_type>"
                + "<interface client_id=\"d:if0\"/><interface client_id=\"d:if1\"/></node></rspec>";
        RequestRspecSource source = new RequestRspecSource(xml, ModelRspecType.FX);
        ModelRspec model = source.getModelRspec(ModelRspecType.FX);
        DelayRspecNode delay = (DelayRspecNode) model.getNodeByClientId("d");
        // The pipe is read back as a link setting between the two interfaces of the node itself.
        assertEquals(1000, delay.getLinkSetting(delay.getInterfaceByClientId("d:if0"), delay.getInterfaceByClientId("d:if1")).getCapacity_Kbps());
        // A copy of the FX model must write the same XML as the original.
        assertTrue(new RspecCompare(model.copy().toGeni3Rspec(), xml, "copy", "original").isEqual());
        // later FX models are copies of the cached immutable model
        ModelRspec again = source.getModelRspec(ModelRspecType.FX);
        // The second FX model must still hold a DelayRspecNode, so copying keeps node subclasses.
        assertTrue(again.getNodeByClientId("d") instanceof DelayRspecNode);
        assertTrue(new RspecCompare(again.toGeni3Rspec(), xml, "again", "original").isEqual());
    }

    @Test
    public void bonfireNodeInfoWrittenByJaxbGivesReadableRspec() throws Exception {
        // Builds a request in code, with one BonFIRE node holding an empty node info.
        FXModelRspec model = new FXModelRspec("request");
        BonfireRspecNode node = new BonfireRspecNode(model, "b");
        node.setBonfireNodeInfo(new BonfireNodeInfo());
        model.addNode(node);

        // The JAXB-written extension must parse in the basic model, where it is kept as extra XML
        // whose start element name is Q_BONFIRE_NODE_INFO.
        ModelRspec back = new RequestRspecSource(model.toGeni3Rspec(), ModelRspecType.BASIC).getModelRspec();
        assertNotNull(back);
        assertEquals(FXRspecFactory.Q_BONFIRE_NODE_INFO, back.getNodeByClientId("b").getExtraXml().get(0).getStartElementName());
    }

    @Test(expected = RspecParseException.class)
    public void propertyNamingInterfaceOutsideLinkIsRejected() throws Exception {
        // The link's property names x:if9, which no interface_ref of the link lists, so parsing
        // must throw RspecParseException.
        String xml = "<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"request\">"
                + "<node client_id=\"n\"><interface client_id=\"n:if0\"/></node>"
                + "<link client_id=\"l\"><interface_ref client_id=\"n:if0\"/><property source_id=\"n:if0\" dest_id=\"x:if9\"/></link></rspec>";
        // Calls the parser directly through call(), so the exception reaches the test.
        new StaxRspecParser(xml, RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.BASIC)).call();
    }
}
