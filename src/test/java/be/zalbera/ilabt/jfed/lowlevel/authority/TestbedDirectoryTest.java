package be.zalbera.ilabt.jfed.lowlevel.authority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The testbed directory read from a testbeds JSON file: servers are found by URN (exact, via the top-level
 * authority, or via another sub-authority) and their API URLs by API name and version.
 */
public class TestbedDirectoryTest {
    private static final String JSON = "[{\"id\":\"wall\",\"longName\":\"Wall\",\"defaultComponentManagerUrn\":\"urn:publicid:IDN+wall.example+authority+cm\","
            + "\"servers\":[{\"id\":1,\"name\":\"wall am\",\"urnTld\":\"wall.example\",\"defaultComponentManagerUrn\":\"urn:publicid:IDN+wall.example+authority+cm\","
            + "\"services\":[{\"id\":10,\"api\":\"Geni.AM\",\"apiVersion\":\"3\",\"url\":\"https://127.0.0.1:8443/am/3\",\"urn\":\"urn:publicid:IDN+wall.example+authority+cm\"},"
            + "{\"id\":11,\"api\":\"Geni.SA\",\"apiVersion\":\"2\",\"url\":\"https://127.0.0.1:8443/sa/2\",\"urn\":\"urn:publicid:IDN+wall.example+authority+sa\"}]},"
            + "{\"id\":2,\"name\":\"wall sub\",\"urnTld\":\"wall.example:sub\",\"defaultComponentManagerUrn\":\"urn:publicid:IDN+wall.example:sub+authority+cm\"}]}]";

    @Test
    public void findServersAndUrls() throws Exception {
        final TestbedInfoSource tis = new TestbedInfoSource(StoredTestbedInfo.load(new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8))));
        final AuthorityFinder finder = new AuthorityFinder(tis, null);
        assertEquals(2, tis.getServers().size());

        final Server am = tis.getByUrnExact("urn:publicid:IDN+wall.example+authority+sa");
        assertEquals("wall am", am.getName());
        assertEquals(new URL("https://127.0.0.1:8443/am/3"), ApiInfo.findUrl(am, ApiInfo.ApiName.GENI_AM, 3));
        assertNull(ApiInfo.findUrl(am, ApiInfo.ApiName.GENI_AM, 2));

        // a user of the top-level authority, and of the sub-authority
        assertEquals("wall am", tis.getFromAnyUrnExact("urn:publicid:IDN+wall.example+user+alice").getName());
        assertEquals("wall sub", tis.getFromAnyUrnExact("urn:publicid:IDN+wall.example:sub+user+bob").getName());
        // an unknown sub-authority falls back to its top-level authority only when allowed
        final String other = "urn:publicid:IDN+wall.example:other+authority+cm";
        assertNull(tis.getByUrn(other, TestbedInfoSource.SubAuthMatchAllowed.EXACT, TestbedInfoSource.SubAuthMatchPreference.PREFER_EXACT_SUBAUTHORITY));
        assertEquals("wall am", finder.findByUrn(other, AuthorityFinder.Purpose.CREATE_SLIVER).getName());
        // a sub-authority is preferred over its top-level authority, unless asked otherwise
        final String sub = "urn:publicid:IDN+wall.example:sub+node+n1";
        assertEquals("wall sub", tis.getByUrn(sub, TestbedInfoSource.SubAuthMatchAllowed.ALLOW_TOPLEVEL, TestbedInfoSource.SubAuthMatchPreference.PREFER_EXACT_SUBAUTHORITY).getName());
        assertEquals("wall am", tis.getByUrn(sub, TestbedInfoSource.SubAuthMatchAllowed.ALLOW_TOPLEVEL, TestbedInfoSource.SubAuthMatchPreference.PREFER_TOPLEVEL).getName());
        assertNull(finder.findByUrn("urn:publicid:IDN+elsewhere.example+authority+cm", AuthorityFinder.Purpose.STITCHING));
    }
}
