/*
 * Checks that ServerBuilder, given a fixture server, returns a copy whose linked objects
 * (services, testbed, scs, userAuth and the three defaults) carry an embed flag and keep or drop
 * fields according to the chosen Minimization level. It also checks that Jackson follows that flag
 * when writing JSON. Each server test builds a fresh fixture, checks its shape, minimizes it, and
 * checks the flags and nulled fields on the Java objects. Three of them then write JSON and read
 * it back into a plain Map, where a String means a URI link and a Map means an embedded object.
 * The tests share only the static logger and mapper, so they need no run order.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json_test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.LinkedTestbedDataTestCollection;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks how ServerBuilder minimizes a Server's linked objects, and how each minimization level
 * shows up in the Jackson JSON. An embedded link becomes a JSON object; a non-embedded link
 * becomes a plain URI string. Also checks that a copied ResourceClass does not lose its resources.
 */
public class JsonEmbeddedParentsAndChildrenTest {
	/**
	 * Used only at debug level, to dump the generated JSON and the values being compared when a
	 * serialization test is investigated.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(JsonEmbeddedParentsAndChildrenTest.class);
	
	/**
	 * Shared by the serialization tests. Each test builds its own ObjectWriter from it, so
	 * per-call settings such as indentation never change this instance.
	 */
	private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
	
	/**
	 * Covers the no-argument create(), which is expected to keep every checked link embedded,
	 * back-links included. No JSON is written here.
	 */
	@Test
	public void testServerA() throws URISyntaxException {
		// Each test creates its own collection, so no fixture objects are shared between tests,
		// whatever the builder does with its input.
		LinkedTestbedDataTestCollection col = new LinkedTestbedDataTestCollection(true, 0, "http://localhost:9000");
		
		// Server 0 is the source object, and its URIs are the reference values for the later JSON
		// checks.
		Server serverA = col.getServerByIndex(0);
		
		// These plain Java asserts run only when the JVM has assertions enabled (-ea). Without
		// that, a fixture of the wrong shape shows up later, at a get(0) or a matcher.
		assert(serverA.getServices() != null);
		assert(serverA.getId() != null);
		assert(serverA.getUri() != null);
		
		assert(serverA.getServices().size() > 0);
		assert(serverA.getServices().get(0).getApi() != null);
		assert(serverA.getServices().get(0).getId() != null);
		assert(serverA.getServices().get(0).getUri() != null);
		
		assert(serverA.getTestbed() != null);
		assert(serverA.getTestbed().getLongName() != null);
		assert(serverA.getTestbed().getId() != null);
		assert(serverA.getTestbed().getUri() != null);
		
		// With no level given, the copy is expected to keep the service's server back-link and
		// api, and the testbed's servers list.
		Server minimizedServer = new ServerBuilder(serverA).create();
		MatcherAssert.assertThat(minimizedServer.getServices(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedServer.getServices(), Matchers.is(Matchers.not(Matchers.empty())));
		Service minimizedService0 = minimizedServer.getServices().get(0);
		// True here means Jackson would write this service as a nested JSON object rather than a
		// URI string.
		MatcherAssert.assertThat(minimizedService0.getSerializeAsEmbeddedObject(), Matchers.is(true));
		MatcherAssert.assertThat(minimizedService0.getId(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedService0.getServer(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedService0.getApi(), Matchers.is(Matchers.notNullValue()));
		
		MatcherAssert.assertThat(minimizedServer.getTestbed(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedServer.getTestbed().getId(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedServer.getTestbed().getSerializeAsEmbeddedObject(), Matchers.is(true));
		// A non-null servers list means the default create() keeps the testbed-to-servers
		// back-link, unlike the NOBACKLINK and link-only levels tested below.
		MatcherAssert.assertThat(minimizedServer.getTestbed().getServers(), Matchers.is(Matchers.notNullValue()));
	}
	
	/**
	 * Covers FULL_WITH_MINIMAL_LINK_IDS, where the server itself is written in full but every
	 * checked link is reduced to a bare URI string.
	 */
	@Test
	public void testServerB() throws URISyntaxException, IOException {
		LinkedTestbedDataTestCollection col = new LinkedTestbedDataTestCollection(true, 0, "http://localhost:9000");
		
		Server serverA = col.getServerByIndex(0);
		
		assert(serverA.getServices() != null);
		assert(serverA.getId() != null);
		assert(serverA.getUri() != null);
		
		assert(serverA.getServices().size() > 0);
		assert(serverA.getServices().get(0).getApi() != null);
		assert(serverA.getServices().get(0).getId() != null);
		assert(serverA.getServices().get(0).getUri() != null);
		
		assert(serverA.getTestbed() != null);
		assert(serverA.getTestbed().getLongName() != null);
		assert(serverA.getTestbed().getId() != null);
		assert(serverA.getTestbed().getUri() != null);
		
		// These enum checks pin down the flags the later expectations depend on. MINIMAL_ID_ONLY
		// is the only listed level that is not embedded.
		assert(JsonLdObjectsMetaData.Minimization.ID_ONLY.serializeAsEmbeddedObject());
		assert(!JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY.serializeAsEmbeddedObject());
		assert(JsonLdObjectsMetaData.Minimization.ID_AND_LINKS.serializeAsEmbeddedObject());
		assert(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS.serializeAsEmbeddedObject());
		assert(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS.getChildrenMinimization().serializeAsEmbeddedObject());
		assert(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS.getParentMinimization().serializeAsEmbeddedObject());
		// This is the level used below. It embeds itself, but its children and parent sub-levels
		// do not, so services and testbed are both expected as URI strings.
		assert(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS.serializeAsEmbeddedObject());
		assert(!JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS.getChildrenMinimization().serializeAsEmbeddedObject());
		assert(!JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS.getParentMinimization().serializeAsEmbeddedObject());
		
		// The level is applied to the server, and its linked objects are expected to follow the
		// level's child and parent sub-levels.
		Server minimizedServer = new ServerBuilder(serverA).createMinimized(
				JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS
		);
		MatcherAssert.assertThat(minimizedServer.getServices(), Matchers.is(Matchers.notNullValue()));
		
		// get(0) needs the fixture to have at least one scs and one userAuth entry, or this line
		// throws IndexOutOfBoundsException before any matcher runs.
		MatcherAssert.assertThat(minimizedServer.getScs().get(0).getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedServer.getUserAuth().get(0).getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedServer.getDefaultAMService().getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedServer.getDefaultUserAuth().getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedServer.getDefaultScs().getSerializeAsEmbeddedObject(), Matchers.is(false));
		
		MatcherAssert.assertThat(minimizedServer.getServices(), Matchers.is(Matchers.not(Matchers.empty())));
		Service minimizedService0 = minimizedServer.getServices().get(0);
		
		// The service keeps only id and uri; server and api are nulled. That is all a non-embedded
		// link needs to be written as its URI.
		MatcherAssert.assertThat(minimizedService0.getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedService0.getId(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedService0.getUri(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedService0.getServer(), Matchers.is(Matchers.nullValue()));
		MatcherAssert.assertThat(minimizedService0.getApi(), Matchers.is(Matchers.nullValue()));
		
		MatcherAssert.assertThat(minimizedServer.getTestbed(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedServer.getTestbed().getId(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedServer.getTestbed().getUri(), Matchers.is(Matchers.notNullValue()));
		// Like the service, the testbed is cut down to id and uri; longName and the servers
		// back-link are dropped.
		MatcherAssert.assertThat(minimizedServer.getTestbed().getLongName(), Matchers.is(Matchers.nullValue()));
		MatcherAssert.assertThat(minimizedServer.getTestbed().getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedServer.getTestbed().getServers(), Matchers.is(Matchers.nullValue()));
		
		// writer().with(...) returns a new ObjectWriter, so INDENT_OUTPUT applies only to this
		// call and leaves MAPPER unchanged.
		String json = MAPPER.writer().
				with(SerializationFeature.INDENT_OUTPUT).
				writeValueAsString(minimizedServer);
		LOG.debug("Generated JSON: " + json);
		
		// Reading into a raw Map makes Jackson turn JSON objects into Maps, arrays into Lists and
		// strings into Strings, so the instanceOf checks below show how each link was written. The
		// raw Map.class gives an unchecked conversion.
		Map<String, Object> map = MAPPER.readValue(json, Map.class);
		
		// These logs run before the asserts, and the List cast on the next line throws
		// ClassCastException if "services" is not a JSON array.
		LOG.debug("map.get(\"services\"): " + map.get("services"));
		LOG.debug("map.get(\"services\").get(0): " + ((List) map.get("services")).get(0));
		LOG.debug("serverA.getServices().get(0).getUri(): " + serverA.getServices().get(0).getUri().toASCIIString());
		
		MatcherAssert.assertThat(map, Matchers.hasKey("services"));
		MatcherAssert.assertThat(map.get("services"), Matchers.is(Matchers.instanceOf(List.class)));
		// Each non-embedded single link becomes one string value, not an object with an "@id" key.
		MatcherAssert.assertThat(map.get("defaultScs"), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(map.get("defaultUserAuth"), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(map.get("defaultAMService"), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(((List<?>) map.get("scs")).get(0), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(((List<?>) map.get("userAuth")).get(0), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(((List<?>) map.get("services")), Matchers.is(Matchers.not(Matchers.empty())));
		MatcherAssert.assertThat(((List<?>) map.get("services")).get(0), Matchers.is(Matchers.instanceOf(String.class)));
		// The string must equal the original service URI in toASCIIString form, which
		// percent-encodes any non-ASCII characters, so the serializer has to write the same
		// encoded text.
		MatcherAssert.assertThat(((String) ((List<?>) map.get("services")).get(0)), Matchers.is(Matchers.equalTo(serverA.getServices().get(0).getUri().toASCIIString())));
		MatcherAssert.assertThat(map, Matchers.hasKey("testbed"));
		MatcherAssert.assertThat(map.get("testbed"), Matchers.is(Matchers.instanceOf(String.class)));
		// The testbed, as a parent link, is reduced to the same ASCII URI text as the source
		// testbed.
		MatcherAssert.assertThat(map.get("testbed"), Matchers.is(Matchers.equalTo(serverA.getTestbed().getUri().toASCIIString())));
	}
	
	/**
	 * Covers FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK, where services and testbed are
	 * embedded with their own properties but drop the links that point back to the server.
	 */
	@Test
	public void testServerC() throws URISyntaxException, IOException {
		LinkedTestbedDataTestCollection col = new LinkedTestbedDataTestCollection(true, 0, "http://localhost:9000");
		
		Server serverA = col.getServerByIndex(0);
		
		assert(serverA.getServices() != null);
		assert(serverA.getId() != null);
		assert(serverA.getUri() != null);
		
		assert(serverA.getServices().size() > 0);
		assert(serverA.getServices().get(0).getApi() != null);
		assert(serverA.getServices().get(0).getId() != null);
		assert(serverA.getServices().get(0).getUri() != null);
		
		assert(serverA.getTestbed() != null);
		assert(serverA.getTestbed().getLongName() != null);
		assert(serverA.getTestbed().getId() != null);
		assert(serverA.getTestbed().getUri() != null);
		
		// Under this level scs, userAuth and the defaults are still expected as non-embedded
		// links, the same as under FULL_WITH_MINIMAL_LINK_IDS.
		Server minimizedServer = new ServerBuilder(serverA).createMinimized(
				JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK
		);
		MatcherAssert.assertThat(minimizedServer.getServices(), Matchers.is(Matchers.notNullValue()));
		
		MatcherAssert.assertThat(minimizedServer.getScs().get(0).getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedServer.getUserAuth().get(0).getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedServer.getDefaultAMService().getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedServer.getDefaultUserAuth().getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedServer.getDefaultScs().getSerializeAsEmbeddedObject(), Matchers.is(false));
		
		MatcherAssert.assertThat(minimizedServer.getServices(), Matchers.is(Matchers.not(Matchers.empty())));
		Service minimizedService0 = minimizedServer.getServices().get(0);
		
		// Unlike the previous test, the service is embedded and keeps api, but its server field is
		// still null, so the embedded object does not point back to its parent.
		MatcherAssert.assertThat(minimizedService0.getSerializeAsEmbeddedObject(), Matchers.is(true));
		MatcherAssert.assertThat(minimizedService0.getId(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedService0.getUri(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedService0.getServer(), Matchers.is(Matchers.nullValue()));
		MatcherAssert.assertThat(minimizedService0.getApi(), Matchers.is(Matchers.notNullValue()));
		
		MatcherAssert.assertThat(minimizedServer.getTestbed(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedServer.getTestbed().getId(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedServer.getTestbed().getUri(), Matchers.is(Matchers.notNullValue()));
		// longName survives here but was null under FULL_WITH_MINIMAL_LINK_IDS, which separates an
		// embedded testbed from a link-only one.
		MatcherAssert.assertThat(minimizedServer.getTestbed().getLongName(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedServer.getTestbed().getSerializeAsEmbeddedObject(), Matchers.is(true));
		// With servers null, the embedded testbed carries no list that leads back to the server
		// being written.
		MatcherAssert.assertThat(minimizedServer.getTestbed().getServers(), Matchers.is(Matchers.nullValue()));
		
		String json = MAPPER.writer().
				with(SerializationFeature.INDENT_OUTPUT).
				writeValueAsString(minimizedServer);
		LOG.debug("Generated JSON: " + json);
		
		Map<String, Object> map = MAPPER.readValue(json, Map.class);
		
		MatcherAssert.assertThat(map, Matchers.hasKey("services"));
		MatcherAssert.assertThat(map.get("services"), Matchers.is(Matchers.instanceOf(List.class)));
		MatcherAssert.assertThat(map.get("defaultScs"), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(map.get("defaultUserAuth"), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(map.get("defaultAMService"), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(((List<?>) map.get("scs")).get(0), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(((List<?>) map.get("userAuth")).get(0), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(((List<?>) map.get("services")), Matchers.is(Matchers.not(Matchers.empty())));
		// An embedded service is read back as a Map, not a String.
		MatcherAssert.assertThat(((List<?>) map.get("services")).get(0), Matchers.is(Matchers.instanceOf(Map.class)));
		// "@id" and "@type" are JSON-LD keys written next to the plain "id" property. "@id" is
		// checked below against the source URI.
		MatcherAssert.assertThat(((Map<?,?>) ((List<?>) map.get("services")).get(0)), Matchers.hasKey("@id"));
		MatcherAssert.assertThat(((Map<?,?>) ((List<?>) map.get("services")).get(0)), Matchers.hasKey("id"));
		MatcherAssert.assertThat(((Map<?,?>) ((List<?>) map.get("services")).get(0)), Matchers.hasKey("@type"));
		MatcherAssert.assertThat(((Map<?,?>) ((List<?>) map.get("services")).get(0)), Matchers.hasKey("api"));
		// The null server field is left out of the JSON, not written as null, so the key must be
		// absent.
		MatcherAssert.assertThat(((Map<?,?>) ((List<?>) map.get("services")).get(0)), Matchers.not(Matchers.hasKey("server")));
		// The embedded object's "@id" must match the URI that the link-only form wrote as a bare
		// string.
		MatcherAssert.assertThat(((String) ((Map<?,?>) ((List<?>) map.get("services")).get(0)).get("@id")), Matchers.is(Matchers.equalTo(serverA.getServices().get(0).getUri().toASCIIString())));
		MatcherAssert.assertThat(map, Matchers.hasKey("testbed"));
		// The testbed, as a parent, is embedded too under this level, so it is a Map with the same
		// JSON-LD keys.
		MatcherAssert.assertThat(map.get("testbed"), Matchers.is(Matchers.instanceOf(Map.class)));
		MatcherAssert.assertThat(((Map<?,?>) map.get("testbed")), Matchers.hasKey("@id"));
		MatcherAssert.assertThat(((Map<?,?>) map.get("testbed")), Matchers.hasKey("@type"));
		MatcherAssert.assertThat(((Map<?,?>) map.get("testbed")), Matchers.hasKey("id"));
		MatcherAssert.assertThat(((Map<?,?>) map.get("testbed")), Matchers.hasKey("longName"));
		// The absent "servers" key matches the null servers list checked on the Java object above.
		MatcherAssert.assertThat(((Map<?,?>) map.get("testbed")), Matchers.not(Matchers.hasKey("servers")));
		MatcherAssert.assertThat(((String) ((Map<?,?>) map.get("testbed")).get("@id")), Matchers.is(Matchers.equalTo(serverA.getTestbed().getUri().toASCIIString())));
	}
	
	/**
	 * Covers FULL_EMBED_CHILDREN_LINK_PARENT, which mixes the two forms: children such as services
	 * are embedded, while the parent testbed is written as a URI.
	 */
	@Test
	public void testServerD() throws URISyntaxException, IOException {
		LinkedTestbedDataTestCollection col = new LinkedTestbedDataTestCollection(true, 0, "http://localhost:9000");
		
		Server serverA = col.getServerByIndex(0);
		
		assert(serverA.getServices() != null);
		assert(serverA.getId() != null);
		assert(serverA.getUri() != null);
		
		assert(serverA.getServices().size() > 0);
		assert(serverA.getServices().get(0).getApi() != null);
		assert(serverA.getServices().get(0).getId() != null);
		assert(serverA.getServices().get(0).getUri() != null);
		
		assert(serverA.getTestbed() != null);
		assert(serverA.getTestbed().getLongName() != null);
		assert(serverA.getTestbed().getId() != null);
		assert(serverA.getTestbed().getUri() != null);
		
		assert(JsonLdObjectsMetaData.Minimization.ID_ONLY.serializeAsEmbeddedObject());
		assert(!JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY.serializeAsEmbeddedObject());
		assert(JsonLdObjectsMetaData.Minimization.ID_AND_LINKS.serializeAsEmbeddedObject());
		// For this level the child sub-level embeds and includes other properties, while the
		// parent sub-level does neither. That split drives the mixed JSON expected below.
		assert(JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT.serializeAsEmbeddedObject());
		assert(JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT.getChildrenMinimization().serializeAsEmbeddedObject());
		assert(!JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT.getParentMinimization().serializeAsEmbeddedObject());
		assert(JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT.getChildrenMinimization().includeOtherProperties());
		assert(!JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT.getParentMinimization().includeOtherProperties());
		// FULL_EMBED_ONLY_CHILDREN has no parent sub-level at all (null). It is only checked here
		// and never passed to the builder.
		assert(JsonLdObjectsMetaData.Minimization.FULL_EMBED_ONLY_CHILDREN.serializeAsEmbeddedObject());
		assert(JsonLdObjectsMetaData.Minimization.FULL_EMBED_ONLY_CHILDREN.getChildrenMinimization().serializeAsEmbeddedObject());
		assert(JsonLdObjectsMetaData.Minimization.FULL_EMBED_ONLY_CHILDREN.getParentMinimization() == null);
		assert(JsonLdObjectsMetaData.Minimization.FULL_EMBED_ONLY_CHILDREN.getChildrenMinimization().includeOtherProperties());
		
		// The service is expected embedded with api, and the testbed as a link-only object.
		Server minimizedServer = new ServerBuilder(serverA).createMinimized(
				JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT);
		MatcherAssert.assertThat(minimizedServer.getServices(), Matchers.is(Matchers.notNullValue()));
		
		MatcherAssert.assertThat(minimizedServer.getScs().get(0).getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedServer.getUserAuth().get(0).getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedServer.getDefaultAMService().getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedServer.getDefaultUserAuth().getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedServer.getDefaultScs().getSerializeAsEmbeddedObject(), Matchers.is(false));
		
		MatcherAssert.assertThat(minimizedServer.getServices(), Matchers.is(Matchers.not(Matchers.empty())));
		Service minimizedService0 = minimizedServer.getServices().get(0);
		
		MatcherAssert.assertThat(minimizedService0.getSerializeAsEmbeddedObject(), Matchers.is(true));
		MatcherAssert.assertThat(minimizedService0.getId(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedService0.getUri(), Matchers.is(Matchers.notNullValue()));
		// Even with children fully embedded, the service's server back-link is null, so
		// serialization does not loop back into the server.
		MatcherAssert.assertThat(minimizedService0.getServer(), Matchers.is(Matchers.nullValue()));
		MatcherAssert.assertThat(minimizedService0.getApi(), Matchers.is(Matchers.notNullValue()));
		
		MatcherAssert.assertThat(minimizedServer.getTestbed(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedServer.getTestbed().getId(), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(minimizedServer.getTestbed().getUri(), Matchers.is(Matchers.notNullValue()));
		// The testbed drops longName and servers, as under FULL_WITH_MINIMAL_LINK_IDS, because
		// only the parent sub-level applies to it.
		MatcherAssert.assertThat(minimizedServer.getTestbed().getLongName(), Matchers.is(Matchers.nullValue()));
		MatcherAssert.assertThat(minimizedServer.getTestbed().getSerializeAsEmbeddedObject(), Matchers.is(false));
		MatcherAssert.assertThat(minimizedServer.getTestbed().getServers(), Matchers.is(Matchers.nullValue()));
		
		String json = MAPPER.writer().
				with(SerializationFeature.INDENT_OUTPUT).
				writeValueAsString(minimizedServer);
		LOG.debug("Generated JSON: " + json);
		
		Map<String, Object> map = MAPPER.readValue(json, Map.class);
		
		MatcherAssert.assertThat(map, Matchers.hasKey("services"));
		MatcherAssert.assertThat(map.get("services"), Matchers.is(Matchers.instanceOf(List.class)));
		MatcherAssert.assertThat(map.get("defaultScs"), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(map.get("defaultUserAuth"), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(map.get("defaultAMService"), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(((List<?>) map.get("scs")).get(0), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(((List<?>) map.get("userAuth")).get(0), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(((List<?>) map.get("services")), Matchers.is(Matchers.not(Matchers.empty())));
		// Services are Maps with "@id", "id", "@type" and "api", and without "server", exactly as
		// under the NOBACKLINK level.
		MatcherAssert.assertThat(((List<?>) map.get("services")).get(0), Matchers.is(Matchers.instanceOf(Map.class)));
		MatcherAssert.assertThat(((Map<?,?>) ((List<?>) map.get("services")).get(0)), Matchers.hasKey("@id"));
		MatcherAssert.assertThat(((Map<?,?>) ((List<?>) map.get("services")).get(0)), Matchers.hasKey("id"));
		MatcherAssert.assertThat(((Map<?,?>) ((List<?>) map.get("services")).get(0)), Matchers.hasKey("@type"));
		MatcherAssert.assertThat(((Map<?,?>) ((List<?>) map.get("services")).get(0)), Matchers.hasKey("api"));
		MatcherAssert.assertThat(((Map<?,?>) ((List<?>) map.get("services")).get(0)), Matchers.not(Matchers.hasKey("server")));
		MatcherAssert.assertThat(((String) ((Map<?,?>) ((List<?>) map.get("services")).get(0)).get("@id")), Matchers.is(Matchers.equalTo(serverA.getServices().get(0).getUri().toASCIIString())));
		MatcherAssert.assertThat(map, Matchers.hasKey("testbed"));
		// Unlike the NOBACKLINK level, the testbed comes back as a String holding the source
		// testbed's ASCII URI.
		MatcherAssert.assertThat(map.get("testbed"), Matchers.is(Matchers.instanceOf(String.class)));
		MatcherAssert.assertThat(((String) map.get("testbed")), Matchers.is(Matchers.equalTo(serverA.getTestbed().getUri().toASCIIString())));
	}

	/**
	 * The copied resources and an added resource builder can't both go into the class: create()
	 * must refuse instead of silently dropping the copied resources.
	 */
	@Test(expected = IllegalStateException.class)
	public void resourceBuilderAddedToACopiedResourceClassWithResourcesIsRefused() {
		// JUnit 4's expected attribute passes on an IllegalStateException thrown anywhere in the
		// method, including while this original class is built. The original has id "pc" and one
		// resource with id 1.
		final ResourceClass orig = new ResourceClassBuilder().setId("pc")
				.setResources(Collections.singletonList(new ResourceBuilder().setId(1).create())).create();
		// The copy constructor brings over the existing resource with id 1, and then a builder for
		// id 2 is added. The exception is expected from this final create().
		new ResourceClassBuilder(orig).addResourceBuilder(new ResourceBuilder().setId(2)).create();
	}
}
