/*
 * Builds a BonfireNodeInfo with one storage href and one network href, marshals its toCompute
 * result with JAXB, and checks that the storage appears as an href attribute. It then unmarshals
 * that XML and converts it back with fromCompute, so both hrefs must survive the trip.
 */
package be.zalbera.ilabt.jfed.rspec.model.occi;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.bonfire.BonfireNodeInfo;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

import static org.junit.Assert.*;

/** The storages and networks of a BonFIRE node go to OCCI compute XML and come back. */
public class ComputeXmlTest {
    @Test
    public void nodeInfoSurvivesOcciXml() throws Exception {
        BonfireNodeInfo info = new BonfireNodeInfo();
        info.getStorageInfos().add(new BonfireNodeInfo.StorageInfo("/locations/uk-epcc/storages/1"));
        info.getNetworkInfos().add(new BonfireNodeInfo.NetworkInfo("/locations/uk-epcc/networks/2"));

        // The context is built for Compute alone, which both the marshaller and the unmarshaller
        // use as the root type.
        JAXBContext context = JAXBContext.newInstance(Compute.class);
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(info.toCompute(), xml);
        // Passing the XML as the message shows the full marshalled text when the attribute form
        // differs.
        assertTrue(xml.toString(), xml.toString().contains("storage href=\"/locations/uk-epcc/storages/1\""));

        // unmarshal returns Object, hence the cast to the root type.
        Compute read = (Compute) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        BonfireNodeInfo back = BonfireNodeInfo.fromCompute(read);
        assertEquals("/locations/uk-epcc/storages/1", back.getStorageInfos().get(0).getHref());
        assertEquals("/locations/uk-epcc/networks/2", back.getNetworkInfos().get(0).getHref());
    }
}
