package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;

import com.codahale.metrics.annotation.Timed;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/** The testbed list as XML (at /testbed.xml and /testbeds.xml): {@code <testbeds><testbed id=".." urn=".." name=".."/>...</testbeds>}. */
@Path("/{name: testbeds?\\.xml}")
@Produces(MediaType.APPLICATION_XML)
public class TestbedXmlResource {
    private final TestbedDao testbedDao;

    public TestbedXmlResource(TestbedDao testbedDao, ServiceDao serviceDao, FedmonWebApiServiceConfiguration configuration) {
        this.testbedDao = testbedDao;
    }

    private static String attr(String name, String value) {
        if (value == null)
            return "";
        return " " + name + "=\"" + value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;") + "\"";
    }

    @GET
    @Timed
    public String get() {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<testbeds>\n");
        for (TestbedBuilder t : testbedDao.findAll(false))
            sb.append("  <testbed").append(attr("id", t.getId())).append(attr("urn", t.getDefaultComponentManagerUrn()))
                    .append(attr("name", t.getLongName())).append("/>\n");
        return sb.append("</testbeds>\n").toString();
    }
}
