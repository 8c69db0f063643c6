/*
 * Test fixture collection of GUI config sets, held in the inherited list with ids testA, testB and
 * testC. The server references in these sets come from a ServerTestCollection and are reduced to
 * id-only form. The static helpers build one triggered message, one login site and one GTS
 * configuration, and testA alone uses all three. The overridden comparisons check description,
 * flags, GTS config, triggered messages and login sites.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSetBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LoginSite;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LoginSiteBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessageBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;

import javax.annotation.Nonnull;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class GuiConfigSetTestCollection extends ObjectWithIdTestCollection<String, GuiConfigSet, GuiConfigSetBuilder> {
	
	@Nonnull
	public static final TriggeredMessage getTestTriggeredMessage() {
	
		TriggeredMessageBuilder res = new TriggeredMessageBuilder();
		res.setId(1);
		res.setGuiTrigger(TriggeredMessage.GuiTrigger.LOGIN);
		res.setText("This is a test message. You can ignore it.");
		res.setTitle("Test Message");
		res.setFrequency(TriggeredMessage.TriggerFrequency.ALWAYS);
		res.setType(TriggeredMessage.MessageType.INFO);
		res.setEnableDoNotShowAgainButton(true);
		
		return res.create();
	}
	
	@Nonnull
	public static final LoginSite getTestLoginSite() {
		LoginSiteBuilder res = new LoginSiteBuilder();
		res.setId(1);
		res.setImageId("fed4fire");
		res.setUrlType(LoginSite.UrlType.GET_PEM);
		res.setUrl("https://fed4fire.eu/");
		res.setButtonText("test button");
		return res.create();
	}
	
	/**
	 * Test GTS configuration, parsed from JSON.
	 */
	@Nonnull
	public static final GtsConfig getTestGtsConfig() {
		
		// The GTS config is written as JSON and read with Jackson, so the fixture goes through the
		// same deserialization as a response. The "@type" entry is part of the expected input.
		String gtsJsonstr = "{\n" +
				            "    \"locations\" : [ \"AMS\", \"LJU\", \"PRG\" ],\n" +
				            "    \"externalDomains\" : [ {\n" +
				            "      \"id\" : \"ams-ep1\",\n" +
				            "      \"location\" : \"AMS\",\n" +
				            "      \"port\" : \"ep1\",\n" +
				            "      \"name\" : \"Testlab #1\",\n" +
				            "      \"description\" : \"from AMS via GN/BRU, BELnet\"\n" +
				            "    } ],\n" +
				            "    \"gtsToFed4FIREVlans\" : [ {\n" +
				            "      \"id\" : \"vlan1175\",\n" +
				            "      \"gtsExternalDomain\" : \"ams-ep1\",\n" +
				            "      \"urn\" : \"urn:publicid:IDN+gts1175-edge.testlab.example+authority+cm\"\n" +
				            "    } ],\n" +
				            "    \"@type\" : \"GtsConfig\"\n" +
				            "  }";
		
		try {
			return new ObjectMapper().readValue(gtsJsonstr, GtsConfig.class);
		} catch (IOException e) {
			// The IOException is wrapped in an unchecked exception so this static helper can be
			// called from the constructor without a throws clause. A bad JSON string fails when
			// the collection is built.
			throw new RuntimeException(e);
		}
	}
	
	public GuiConfigSetTestCollection() {
		super(String.class, GuiConfigSet.class, GuiConfigSetBuilder.class);
		
		// constructed only for their side effects
		new ResourceClassTestCollection(false, false, false);
		new ResourceTestCollection(false, false, false);
		// Servers 0 and 1 of this collection are the ones referenced by id in the sets below.
		final ServerTestCollection serverTestCollection = new ServerTestCollection();
		
		// testA is the fully filled set. It can bind servers 0 and 1, hides server 1, and has one
		// message, one login site, two flags of different value types, a GTS config and a
		// description.
		GuiConfigSetBuilder guiConfigSet1 = new GuiConfigSetBuilder()
				.setId("testA")
				.setBindableServers(ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, serverTestCollection.getByIndexes(0, 1)))
				.setHideServers(ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, serverTestCollection.getByIndexes(1)))
				.setTriggeredMessages(Collections.singletonList(getTestTriggeredMessage()))
				.setLoginSites(Collections.singletonList(getTestLoginSite()))
				.setFlag("message", "test")
				.setFlag("switch", true)
				.setGtsConfig(getTestGtsConfig())
				.setDescription("Test Flag A description")
				;
		all.add(guiConfigSet1);
		
		// testB has only flags, with both server lists set to null, which covers sets that have no
		// server restrictions.
		GuiConfigSetBuilder guiConfigSet2 = new GuiConfigSetBuilder()
				.setId("testB")
				.setFlag("message", "test2")
				.setFlag("switch", false)
				.setBindableServers(null)
				.setHideServers(null);
		all.add(guiConfigSet2);
		
		// testC reverses the server roles: it can bind server 1 and hides server 0.
		GuiConfigSetBuilder guiConfigSet3 = new GuiConfigSetBuilder()
				.setId("testC")
				.setBindableServers(ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, serverTestCollection.getByIndexes(1)))
				.setHideServers(ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, serverTestCollection.getByIndexes(0)))
				;
		all.add(guiConfigSet3);
	}
	
	@Override
	public void assertSameExtraIds(GuiConfigSet actual, GuiConfigSet expected) { }
	
	@Override
	public void assertSameDetails(final GuiConfigSet actual, final GuiConfigSet expected) {
		assertThat(actual.getDescription(), is(equalTo(expected.getDescription())));
		assertThat(actual.getFlags(), is(equalTo(expected.getFlags())));
		assertThat(actual.getGtsConfig(), is(equalTo(expected.getGtsConfig())));
		assertThat(actual.getTriggeredMessages(), is(equalTo(expected.getTriggeredMessages())));
		assertThat(actual.getLoginSites(), is(equalTo(expected.getLoginSites())));
	}
	
	@Override
	public void assertSearchLinks(final GuiConfigSet actual) {}
}
