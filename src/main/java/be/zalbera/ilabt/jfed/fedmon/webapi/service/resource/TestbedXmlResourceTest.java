/*
 * Unit checks for the two static converters on TestbedXmlResource that map API name strings to
 * GeniServerRole values and back. The first test fixes the accepted input forms, and the second
 * checks that every enum value survives a round trip.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.lowlevel.ServerType.GeniServerRole;

import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class TestbedXmlResourceTest {

    @Test
    public void testApiToServerRole() throws Exception {
        // Each of these spellings must map to AM: upper, lower or mixed case, with or without a
        // leading "geni", and with or without a dot after it.
        assertThat(TestbedXmlResource.apiToServerRole("Geni.AM"), is(equalTo(GeniServerRole.AM)));
        assertThat(TestbedXmlResource.apiToServerRole("GeniAm"), is(equalTo(GeniServerRole.AM)));
        assertThat(TestbedXmlResource.apiToServerRole("geniAM"), is(equalTo(GeniServerRole.AM)));
        assertThat(TestbedXmlResource.apiToServerRole("geniam"), is(equalTo(GeniServerRole.AM)));
        assertThat(TestbedXmlResource.apiToServerRole("GENI.am"), is(equalTo(GeniServerRole.AM)));
        assertThat(TestbedXmlResource.apiToServerRole("am"), is(equalTo(GeniServerRole.AM)));
        assertThat(TestbedXmlResource.apiToServerRole("AM"), is(equalTo(GeniServerRole.AM)));
    }
    
    @Test
    public void testServerRoleToApi() throws Exception {
        // The loop covers every constant of GeniServerRole, so a new role fails this test unless
        // serverRoleToApi gives it a string that apiToServerRole parses back to the same role.
        for(GeniServerRole role: GeniServerRole.values())  {
            final String api = TestbedXmlResource.serverRoleToApi(role);
            final GeniServerRole reconstructedRole = TestbedXmlResource.apiToServerRole(api);
            
            assertThat(role, is(equalTo(reconstructedRole)));
        }
    }
}
