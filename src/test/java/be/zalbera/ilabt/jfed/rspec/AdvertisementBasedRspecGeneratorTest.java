/*
 * Parses a bundled advertisement resource and checks what the basic model extracts from it, then
 * runs the generator over that advertisement with a config holding one node entry. Each generated
 * request is written to XML and parsed again as a basic model, so the assertions see only what the
 * XML carries. The node-info constructor takes sixteen positional arguments, so both generator
 * tests depend on their order.
 */
package be.zalbera.ilabt.jfed.rspec;

import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.*;

/** Parse an advertisement and generate a request from it. */
public class AdvertisementBasedRspecGeneratorTest {
    /**
     * Reads the shared advertisement fresh for each caller. A missing resource gives a null
     * stream, so readAllBytes fails with a NullPointerException rather than an IOException.
     */
    private static String advertisement() throws IOException {
        try (InputStream in = AdvertisementBasedRspecGeneratorTest.class.getResourceAsStream("/rspec/advertisement.xml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void advertisementIsParsed() throws Exception {
        ModelRspec ad = new AdvertisementRspecSource(advertisement(), ModelRspecType.BASIC).getModelRspec();
        assertEquals("advertisement", ad.getType());
        // The resource must hold exactly four nodes; n1 is expected to be marked unavailable,
        // which later decides what the generator may pick.
        assertEquals(4, ad.getNodes().size());
        RspecNode n1 = ad.getNodeByComponentId("urn:publicid:IDN+wall2.example.org+node+n1");
        assertEquals(Boolean.FALSE, n1.getAvailable());
        HardwareType hw = n1.getHardwareTypes().get(0);
        assertEquals(1, hw.getTypeSlotsInt().intValue());
        // hasTypeSlots tells an absent slot count apart from a present one, so n3's first hardware
        // type must carry no slot count while n1's carries 1.
        assertFalse(ad.getNodeByComponentId("urn:publicid:IDN+wall2.example.org+node+n3").getHardwareTypes().get(0).hasTypeSlots());
        assertEquals(Boolean.TRUE, n1.getSliverType().getDiskImages().get(0).isDefault());
        assertEquals("BE", n1.getLocation().getCountry());
    }

    @Test
    public void generatesLinkedRequestFromAvailableExclusiveNodes() throws Exception {
        // Asks for two nodes, with an image URN and the group "servers"; the loop below expects
        // both values on every generated node.
        AdvertisementBasedRspecGeneratorConfig.NodeInfo pcs = new AdvertisementBasedRspecGeneratorConfig.NodeInfo(2, null, "pc", "servers",
                true, false, "urn:publicid:IDN+wall2.example.org+image+UBUNTU22", null, null, null, null, null,
                "raw-pc", Collections.singletonList("pcgen05"), true, true);
        AdvertisementBasedRspecGeneratorConfig config = new AdvertisementBasedRspecGeneratorConfig(Collections.singletonList(pcs));
        AdvertisementRspecSource ad = new AdvertisementRspecSource(advertisement(), ModelRspecType.BASIC);

        // The request is built with the FX factory, while the result is read back below with the
        // BASIC type, so the check crosses model kinds.
        RequestRspecSource request = new AdvertisementBasedRspecGenerator(
                RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.FX), config, ad, null).generate();

        ModelRspec model = new RequestRspecSource(request.getRspecXmlString(), ModelRspecType.BASIC).getModelRspec();
        assertEquals("request", model.getType());
        // n1 is unavailable, so n2 and n3 are expected. The ids are sorted first, so the test does
        // not depend on the order in which the generator emits nodes.
        assertEquals(Arrays.asList("urn:publicid:IDN+wall2.example.org+node+n2", "urn:publicid:IDN+wall2.example.org+node+n3"),
                model.getNodes().stream().map(n -> n.getComponentId().getValue()).sorted().collect(Collectors.toList()));
        for (RspecNode node : model.getNodes()) {
            assertEquals("urn:publicid:IDN+wall2.example.org+image+UBUNTU22", node.getOsImageUrn());
            assertEquals(Collections.singletonList("servers"), node.getAnsibleGroups());
        }
        // Two picked nodes give exactly one link with two interfaces, and interface l0:if1 must
        // get the address 192.168.1.2.
        assertEquals(1, model.getLinks().size());
        RspecLink link = model.getLinks().get(0);
        assertEquals(2, link.getInterfaces().size());
        assertEquals("192.168.1.2", link.getInterfaceByClientId("l0:if1").getIpAddresses().get(0).getAddress());
    }

    @Test
    public void denyThenAllowWithOnlyAllowRegexPicksTheAllowedNode() throws Exception {
        // Asks for one node with the list holding only "n3". n2 is also available in the
        // advertisement, so getting n3 alone shows that the list, not availability, chose the
        // node.
        AdvertisementBasedRspecGeneratorConfig.NodeInfo pc = new AdvertisementBasedRspecGeneratorConfig.NodeInfo(1, null, "pc", null,
                false, false, null, null, null, true, Collections.singletonList("n3"), null,
                "raw-pc", null, true, true);
        AdvertisementBasedRspecGeneratorConfig config = new AdvertisementBasedRspecGeneratorConfig(Collections.singletonList(pc));
        AdvertisementRspecSource ad = new AdvertisementRspecSource(advertisement(), ModelRspecType.BASIC);

        RequestRspecSource request = new AdvertisementBasedRspecGenerator(
                RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.FX), config, ad, null).generate();

        ModelRspec model = new RequestRspecSource(request.getRspecXmlString(), ModelRspecType.BASIC).getModelRspec();
        assertEquals(Collections.singletonList("urn:publicid:IDN+wall2.example.org+node+n3"),
                model.getNodes().stream().map(n -> n.getComponentId().getValue()).collect(Collectors.toList()));
    }
}
