/*
 * Serves the testbed list as XML that is built by hand, and maps server roles to and from api name
 * strings. get() reads every testbed from the DAO and writes its id, default component manager URN
 * and long name as escaped attributes. apiToServerRole reads names back by normalizing both the
 * input and the output of serverRoleToApi for each role, so the two methods must stay in step.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.lowlevel.ServerType.GeniServerRole;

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

    /**
     * Returns an empty string for a null value, so the attribute is left out rather than written
     * empty. The ampersand is escaped first so that entities added by the later replacements are
     * not escaped again. For example, name "name" and value a"b give ` name="a&quot;b"`.
     */
    private static String attr(String name, String value) {
        if (value == null)
            return "";
        return " " + name + "=\"" + value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;") + "\"";
    }

    /** The api name written for a server role; {@link #apiToServerRole} reads it back. */
    public static String serverRoleToApi(GeniServerRole role) {
        // Roles not listed here throw IllegalArgumentException.
        switch (role) {
            case AM: return "Geni.AM";
            case SCS: return "Geni.SCS";
            case GENI_CH: return "Geni.CH";
            case GENI_CH_SA: return "Geni.SA";
            case GENI_CH_MA: return "Geni.MA";
            case PROTOGENI_SA: return "ProtoGeni.SA";
            case PROTOGENI_CH: return "ProtoGeni.CH";
            case Fedmon: return "Fed4Fire.Fedmon";
            case REPUTATION_SERVICE: return "Fed4Fire.ReputationService";
            case ReservationCalendarPage: return "ReservationCalendarPage";
            case SLA_COLLECTOR: return "SLA.Collector";
            case OCCI: return "OCCI";
            case GTS_REST: return "GTS";
            case PlanetLabSliceRegistry: return "PlanetLab.SliceRegistry";
            default: throw new IllegalArgumentException("No api name for role " + role);
        }
    }

    /** The server role of an api name: case and non-alphanumeric characters are ignored, a "geni" prefix is optional for AM and SCS. */
    public static GeniServerRole apiToServerRole(String api) {
        // Lowercases the name and strips everything except letters and digits, so "Geni.AM", "geni
        // am" and "GENI-AM" all become "geniam". A null api throws NullPointerException.
        final String normalized = api.toLowerCase().replaceAll("[^a-z0-9]", "");
        for (GeniServerRole role : GeniServerRole.values())
            if (serverRoleToApi(role).toLowerCase().replaceAll("[^a-z0-9]", "").equals(normalized))
                return role;
        // A bare "am" or "scs" matches nothing in the loop, because the normalized api names are
        // "geniam" and "geniscs".
        if (normalized.equals("am"))
            return GeniServerRole.AM;
        if (normalized.equals("scs"))
            return GeniServerRole.SCS;
        throw new IllegalArgumentException("Invalid server role: \"" + api + "\" (normalized=" + normalized + ")");
    }

    @GET
    @Timed
    public String get() {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<testbeds>\n");
        // Testbeds with no URN or name still produce an element, carrying only the attributes that
        // are present.
        for (TestbedBuilder t : testbedDao.findAll(false))
            sb.append("  <testbed").append(attr("id", t.getId())).append(attr("urn", t.getDefaultComponentManagerUrn()))
                    .append(attr("name", t.getLongName())).append("/>\n");
        return sb.append("</testbeds>\n").toString();
    }
}
