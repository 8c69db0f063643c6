/*
 * Builds three fixed GuiConfigSet fixtures and the rules for comparing them, on top of a generic
 * id-keyed test collection. testA fills every field, testB sets only flags and has null server
 * lists, and testC swaps testA's server roles. The two static helpers supply a triggered message
 * and a GTS config. JFedExperimenterGuiConfigTestCollection reuses both helpers, so its expected
 * values match testA's. assertSameDetails compares description, flags, GTS config and triggered
 * messages by equals.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSetBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessageBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;

import javax.annotation.Nonnull;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class GuiConfigSetTestCollection extends ObjectWithIdTestCollection<String, GuiConfigSet, GuiConfigSetBuilder> {

	@Nonnull
	public static final TriggeredMessage getTestTriggeredMessage(){
		// Every value is a constant, so separate calls yield messages with equal fields;
		// assertSameDetails compares message lists with equalTo and depends on that.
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
	public static final GtsConfig getTestGtsConfig() {
		final String gtsJsonstr = "{\n" +
				"    \"locations\" : [ \"AMS\", \"LJU\", \"PRG\" ],\n" +
				"    \"externalDomains\" : [ {\n" +
				"      \"id\" : \"ams-ep1\",\n" +
				"      \"location\" : \"AMS\",\n" +
				"      \"port\" : \"ep1\",\n" +
				"      \"name\" : \"Partner #1\",\n" +
				"      \"description\" : \"from AMS via GN/BRU, BELnet\"\n" +
				"    } ],\n" +
				"    \"gtsToFed4FIREVlans\" : [ {\n" +
				"      \"id\" : \"vlan1175\",\n" +
				"      \"gtsExternalDomain\" : \"ams-ep1\",\n" +
				"      \"urn\" : \"urn:publicid:IDN+gts-edge.testbed.example+authority+cm\"\n" +
				"    } ],\n" +
				"    \"@type\" : \"GtsConfig\"\n" +
				"  }";
		// The literal lists three locations, one external domain with id "ams-ep1" and one VLAN
		// entry that points back to that domain by the same id.
		try {
			return new ObjectMapper().readValue(gtsJsonstr, GtsConfig.class);
		} catch (IOException e) {
			// The checked IOException is rethrown unchecked so constructors can call this helper
			// without a throws clause; a malformed literal fails fixture construction at once.
			throw new RuntimeException(e);
		}
	}

	public GuiConfigSetTestCollection() {
		super(String.class, GuiConfigSet.class, GuiConfigSetBuilder.class);

		//These 3 subcollections are used to set the references correctly. But are not needed from the outside
		final ResourceClassTestCollection resourceClassTestCollection = new ResourceClassTestCollection(false, false, false);
		final ResourceTestCollection resourceTestCollection = new ResourceTestCollection(false, false, false);
		// Servers at indexes 0 and 1 of this collection feed the bindable and hidden lists below.
		final ServerTestCollection serverTestCollection = new ServerTestCollection();

		// testA binds servers 0 and 1 and hides server 1; MINIMAL_ID_ONLY reduces each server to
		// an id-only reference.
		final GuiConfigSetBuilder guiConfigSet1 = new GuiConfigSetBuilder()
				.setId("testA")
				.setBindableServers(ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, serverTestCollection.getByIndexes(0, 1)))
				.setHideServers(ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, serverTestCollection.getByIndexes(1)))
				.setTriggeredMessages(Collections.singletonList(getTestTriggeredMessage()))
				.setFlag("message", "test")
				.setFlag("switch", true)
				.setGtsConfig(getTestGtsConfig())
				.setDescription("Test Flag A description");

		// Insertion order fixes the index: testA is 0, testB is 1 and testC is 2, which
		// JFedExperimenterGuiConfigTestCollection reads by index.
		all.add(guiConfigSet1);

		// testB leaves the GTS config, messages and description unset and passes null server
		// lists, covering absent fields.
		final GuiConfigSetBuilder guiConfigSet2 = new GuiConfigSetBuilder()
				.setId("testB")
				.setFlag("message", "test2")
				.setFlag("switch", false)
				.setBindableServers(null)
				.setHideServers(null);
		all.add(guiConfigSet2);

		// testC reverses testA's roles: it binds server 1 and hides server 0, with no flags or
		// messages.
		final GuiConfigSetBuilder guiConfigSet3 = new GuiConfigSetBuilder()
				.setId("testC")
				.setBindableServers(ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, serverTestCollection.getByIndexes(1)))
				.setHideServers(ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, serverTestCollection.getByIndexes(0)));
		all.add(guiConfigSet3);

	}

	@Override
	public void assertSameExtraIds(GuiConfigSet actual, GuiConfigSet expected) {

	}

	/**
	 * Server lists are not among the compared fields here; only the four values below must match
	 * by equals.
	 */
	@Override
	public void assertSameDetails(GuiConfigSet actual, GuiConfigSet expected) {
		MatcherAssert.assertThat(actual.getDescription(), Matchers.is(Matchers.equalTo(expected.getDescription())));
		MatcherAssert.assertThat(actual.getFlags(), Matchers.is(Matchers.equalTo(expected.getFlags())));
		MatcherAssert.assertThat(actual.getGtsConfig(), Matchers.is(Matchers.equalTo(expected.getGtsConfig())));
		MatcherAssert.assertThat(actual.getTriggeredMessages(), Matchers.is(Matchers.equalTo(expected.getTriggeredMessages())));
	}

	@Override
	public void assertSearchLinks(GuiConfigSet actual) {
	}
}
