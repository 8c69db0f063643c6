/*
 * Checks how TestbedXmlResource converts between API name strings and GeniServerRole values. One
 * test feeds it several spellings of the aggregate manager name, and the other round-trips every
 * enum constant through both conversions.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.lowlevel.ServerType;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.testng.annotations.Test;

public class TestbedXmlResourceTest
{

	@Test
	public void testApiToServerRole() throws Exception
	{
		// Every spelling here must resolve to AM: with or without the Geni prefix, with or without
		// a dot, in any letter case. A spelling that should map to a different role belongs in its
		// own assertion.
		MatcherAssert.assertThat(TestbedXmlResource.apiToServerRole("Geni.AM"), Matchers.is(Matchers.equalTo(ServerType.GeniServerRole.AM)));
		MatcherAssert.assertThat(TestbedXmlResource.apiToServerRole("GeniAm"), Matchers.is(Matchers.equalTo(ServerType.GeniServerRole.AM)));
		MatcherAssert.assertThat(TestbedXmlResource.apiToServerRole("geniAM"), Matchers.is(Matchers.equalTo(ServerType.GeniServerRole.AM)));
		MatcherAssert.assertThat(TestbedXmlResource.apiToServerRole("geniam"), Matchers.is(Matchers.equalTo(ServerType.GeniServerRole.AM)));
		MatcherAssert.assertThat(TestbedXmlResource.apiToServerRole("GENI.am"), Matchers.is(Matchers.equalTo(ServerType.GeniServerRole.AM)));
		MatcherAssert.assertThat(TestbedXmlResource.apiToServerRole("am"), Matchers.is(Matchers.equalTo(ServerType.GeniServerRole.AM)));
		MatcherAssert.assertThat(TestbedXmlResource.apiToServerRole("AM"), Matchers.is(Matchers.equalTo(ServerType.GeniServerRole.AM)));
	}

	@Test
	public void testServerRoleToApi() throws Exception
	{
		// Because this loops over values(), any role added to the enum needs an API string that
		// apiToServerRole parses back to that same role.
		for (ServerType.GeniServerRole role : ServerType.GeniServerRole.values()) {
			String api = TestbedXmlResource.serverRoleToApi(role);
			ServerType.GeniServerRole reconstructedRole = TestbedXmlResource.apiToServerRole(api);
			MatcherAssert.assertThat(role, Matchers.is(Matchers.equalTo(reconstructedRole)));
		}
	}
}
