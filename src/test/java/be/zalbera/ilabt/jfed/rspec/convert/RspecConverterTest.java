/*
 * Converts a one-node manifest resource back into a request and checks that sliver data is dropped
 * while the node binding is kept or dropped according to a boolean flag. It also forces the nodes
 * onto a different component manager and checks that component ids from the old testbed are
 * cleared. Results are checked through the written XML and through a fresh parse of it.
 */
package be.zalbera.ilabt.jfed.rspec.convert;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.*;

/** Turn a manifest into a request again (the editor's "use manifest as request"), and force the nodes to one testbed. */
public class RspecConverterTest {
    private static String resource(String name) throws Exception {
        try (InputStream in = RspecConverterTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void manifestBecomesRequestWithoutSliverData() throws Exception {
        RspecFactory factory = RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.FX);
        // The manifest is parsed into an FX model to match the FX factory used for the conversion.
        ModelRspec manifest = new ManifestRspecSource(resource("/rspec/manifest-one-node.xml"), ModelRspecType.FX).getModelRspec(ModelRspecType.FX);

        // Passing true keeps the node bound to its component id, which is checked against n1
        // below.
        ModelRspec request = new RspecConverter().convertManifestToRequest(manifest, true, factory);

        String xml = request.toGeni3Rspec();
        assertEquals("request", new RequestRspecSource(xml, ModelRspecType.BASIC).getModelRspec().getType());
        // The whole XML is the failure message, so a failing run shows which of sliver_id, host,
        // login or component_name text was left in.
        assertFalse(xml, xml.contains("sliver_id") || xml.contains("<host") || xml.contains("<login") || xml.contains("component_name"));
        RspecNode node = request.getNodeByClientId("server");
        assertEquals("urn:publicid:IDN+wall2.example.org+node+n1", node.getComponentId().getValue());
        // the manifest itself is left as it was
        assertNotNull(manifest.getNodeByClientId("server").getSliverId());

        // Passing false gives an unbound node, so the component id must be null.
        ModelRspec unbound = new RspecConverter().convertManifestToRequest(manifest, false, factory);
        assertNull(unbound.getNodeByClientId("server").getComponentId());
    }

    @Test
    public void forcingBindingsDropsComponentIdsOfOtherTestbeds() throws Exception {
        RspecFactory factory = RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.BASIC);
        ModelRspec manifest = new ManifestRspecSource(resource("/rspec/manifest-one-node.xml"), ModelRspecType.BASIC).getModelRspec();

        // Names an authority other than the manifest's wall2 one, so the node's wall2 component id
        // cannot stay.
        GeniUrn otherCm = GeniUrn.parse("urn:publicid:IDN+other.example.org+authority+cm");
        RspecNode node = new RspecConverter().forceComponentManagerBindings(manifest, factory, otherCm).getNodeByClientId("server");

        // Forcing sets the new component manager id and clears the component id, rather than
        // keeping a node id that belongs to another testbed.
        assertEquals(otherCm, node.getComponentManagerId());
        assertNull(node.getComponentId());
    }
}
