/*
 * Builds the links that point a JSON-LD resource at searches over related data, and writes them
 * into the resource's builder. UriTool calls addDerivedUri and addForeignUri with a builder. Each
 * method checks the builder's runtime class and reads its ID. When the ID is present, it sets URIs
 * produced by the static helpers. Each search helper asks UriTool for the collection URI of one
 * resource type, passing a null ID, and appends a query string built from the filters that are
 * set. getGuiConfigUri instead appends "guiconfig" to the base URL and encodes user info as query
 * parameters. The class keeps no state apart from its logger.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder_v1;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse_v1;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfoBuilder;
import be.zalbera.ilabt.util.jsonld.UriTool;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchUriGenerator implements UriTool.DerivedUriGenerator {
	private static final Logger LOG = LoggerFactory.getLogger(SearchUriGenerator.class);
	
	/**
	 * Matches by exact class equality, so subclasses of these builders are ignored. A builder
	 * whose ID is still null gets no search URIs. Example: a TestbedBuilder with id "t" gets a
	 * results URI ending "?last=1&testbed=t" and a test-instance URI ending "?testbed=t".
	 */
	public void addDerivedUri(JsonLdObjectBuilder<?> builder, UriTool uriTool) {
		Class<? extends JsonLdObjectBuilder> builderClass = builder.getClass();

		if (builderClass.equals(TestbedBuilder.class)) {
			TestbedBuilder testbedBuilder = (TestbedBuilder) builder;
			String testbedId = testbedBuilder.getId();
			if (testbedId != null) {
				testbedBuilder.setResultsUri(
					getResultSearchUri(true, null, testbedId, uriTool)
				);
				testbedBuilder.setTestInstancesUri(
					getTestInstanceSearchUri(null, testbedId, false, uriTool)
				);
			}
		}

		// Results are filtered by test instance only and are not limited to the last ones, since
		// lastOnly is false. Graphs use the same ID as their filter.
		if (builderClass.equals(TestInstanceBuilder.class)) {
			TestInstanceBuilder testInstanceBuilder = (TestInstanceBuilder) builder;
			Integer testInstanceId = testInstanceBuilder.getId();
			if (testInstanceId != null) {
				testInstanceBuilder.setResultsUri(
					getResultSearchUri(false, testInstanceId, null, uriTool)
				);
				testInstanceBuilder.setGraphsUri(
					getGraphSearchUri(testInstanceId, uriTool)
				);
			}
		}
		
		// Lists every test instance of this definition, enabled or not, because enabledOnly is
		// false.
		if (builderClass.equals(TestDefinitionBuilder.class)) {
			TestDefinitionBuilder testDefinitionBuilder = (TestDefinitionBuilder) builder;
			String testDefinitionId = testDefinitionBuilder.getId();
			if (testDefinitionId != null) {
				testDefinitionBuilder.setTestInstancesUri(
					getTestInstanceSearchUri(testDefinitionId, null, false, uriTool)
				);
			}
		}
	}
	
	@Override
	public void addForeignUri(JsonLdObjectBuilder<?> builder, UriTool uriTool) {
		if (builder instanceof TestInstanceStatisticsBuilder) {
			TestInstanceStatisticsBuilder tisBuilder = (TestInstanceStatisticsBuilder) builder;
			if (tisBuilder.getTestInstanceId() == null) {
				LOG.warn("addDerivedUri called on TestInstanceStatisticsBuilder without TestInstance ID");
			} else {
				URI uri = uriTool.getUriUsingFedmonObject(TestInstanceStatistics.class, (tisBuilder.getTestInstanceId()));
				tisBuilder.setUri(uri);
			}
		}
		if (builder instanceof ServerGlimpseBuilder) {
			ServerGlimpseBuilder sgBuilder = (ServerGlimpseBuilder) builder;
			if (sgBuilder.getServerId() == null) {
				LOG.warn("addDerivedUri called on ServerGlimpseBuilder without Server ID");
			} else {
				URI uri = uriTool.getUriUsingFedmonObject(ServerGlimpse.class, (sgBuilder.getServerId()));
				sgBuilder.setUri(uri);
			}
		}
		if (builder instanceof ServerGlimpseBuilder_v1) {
			ServerGlimpseBuilder_v1 sgBuilder = (ServerGlimpseBuilder_v1) builder;
			if (sgBuilder.getServerId() == null) {
				LOG.warn("addDerivedUri called on ServerGlimpseBuilder without Server ID");
			} else {
				URI uri = uriTool.getUriUsingFedmonObject(ServerGlimpse_v1.class, (sgBuilder.getServerId()));
				sgBuilder.setUri(uri);
			}
		}
	}

	/**
	 * The query starts as "?". A parameter gets a leading "&" only when extra already holds more
	 * than that "?". Parameters come in the order enabled, testdefinitionname, testbed. Example:
	 * ("d", "t", true) yields "?enabled=true&testdefinitionname=d&testbed=t". With no filters the
	 * URI ends in a lone "?". A URISyntaxException is rethrown unchecked, with all three inputs in
	 * the message.
	 */
	public static URI getTestInstanceSearchUri(String testDefinitionId, String testbedId, boolean enabledOnly, UriTool uriTool) {
		URI base = uriTool.getUriUsingFedmonObject(TestInstance.class, null);
		try {
			String extra = "?";
			if (enabledOnly)
				extra = extra + "enabled=true";
			if (testDefinitionId != null) {
				if (extra.length() > 1)
					extra = extra + "&";
				extra = extra + "testdefinitionname=" + testDefinitionId;
			}
			if (testbedId != null) {
				if (extra.length() > 1)
					extra = extra + "&";
				extra = extra + "testbed=" + testbedId;
			}
			return new URI(base + extra);
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create valid URI for testDefinitionId=\"" + testDefinitionId + "\" testbedId=\"" + testbedId + "\" enabled=" + enabledOnly, e);
		}
	}

	/**
	 * Get URI to search for results
	 *
	 * @param lastOnly only get the last results?
	 * @param testInstanceId optional parameter to only get results for that testinstance
	 * @param testbedId optional parameter to only get results for that testbed
	 */
	public static URI getResultSearchUri(boolean lastOnly, @Nullable Integer testInstanceId, String testbedId, UriTool uriTool) {
		// Uses the same "?" and "&" assembly, in the order last, testinstanceid, testbed. Example:
		// (true, 5, null) yields "?last=1&testinstanceid=5", and (false, null, "t") yields
		// "?testbed=t".
		URI base = uriTool.getUriUsingFedmonObject(Result.class, null);
		try {
			String extra = "?";
			if (lastOnly)
				extra = extra + "last=1";
			if (testInstanceId != null) {
				if (extra.length() > 1)
					extra = extra + "&";
				extra = extra + "testinstanceid=" + testInstanceId;
			}
			if (testbedId != null) {
				if (extra.length() > 1)
					extra = extra + "&";
				extra = extra + "testbed=" + testbedId;
			}
			return new URI(base + extra);
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create valid URI for lastOnly=" + lastOnly + " testInstanceId=\"" + testInstanceId + "\" testbedId=\"" + testbedId + "\"", e);
		}
	}

	/**
	 * Get URI to search for graphs
	 *
	 * @param testInstanceId optional parameter to only get graphs for that testinstance
	 */
	public static URI getGraphSearchUri(Integer testInstanceId, UriTool uriTool) {
		// testinstanceid is the only possible parameter, so the "&" branch is never taken. A null
		// ID yields the collection URI followed by a lone "?". Example: 7 yields
		// "?testinstanceid=7".
		URI base = uriTool.getUriUsingFedmonObject(Graph.class, null);
		try {
			String extra = "?";
			if (testInstanceId != null) {
				if (extra.length() > 1)
					extra = extra + "&";
				extra = extra + "testinstanceid=" + testInstanceId;
			}
			return new URI(base + extra);
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create valid URI for testInstanceId=\"" + testInstanceId + "\"", e);
		}
	}

	/**
	 * Get URI to search for testbeds with embed=true
	 */
	public static URI getTestbedEmbedUri(UriTool uriTool) {
		// Unlike the search helpers, this joins the base's toASCIIString, so any non-ASCII
		// characters in the base are percent-encoded before the fixed "?embed=true" is appended.
		URI base = uriTool.getUriUsingFedmonObject(Testbed.class, null);
		try {
			String extra = "?embed=true";
			return new URI(base.toASCIIString() + extra);
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create valid URI for testbeds with embed", e);
		}
	}
	
	/**
	 * Builds a UserInfo that holds only a URN and delegates to the two-argument overload, so
	 * callers without a user still get a guiconfig URI.
	 */
	public static URI getGuiConfigUri(final UriTool uriTool) {
		//TODO: is urn the right default here?
		UserInfo defaultUserInfo = new UserInfoBuilder().setUrn("urn:publicid:IDN+authority.example+user+defaultuser").create();
		return getGuiConfigUri(defaultUserInfo, uriTool);
	}

	/**
	 * The assertions run only when Java assertions are enabled. They require a base URL that ends
	 * in "/", so that plain concatenation forms a child path.
	 */
	public static URI getGuiConfigUri(UserInfo userInfo, final UriTool uriTool) {
		String baseUrl = uriTool.getBaseUrlString();
		assert(baseUrl != null);
		assert(baseUrl.endsWith("/")); //should always end with a /      "http://x/a/" -> concat "guiconfig" -> "http://x/a/guiconfig"
		URI base = null;
		try {
			base = new URI(baseUrl + "guiconfig");
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create guiconfig URI using baseUrl=\"" + baseUrl + "\"", e);
		}
		try {
			boolean first = true;
			String extra = "";
			// Each map entry becomes key=value, with both sides form-encoded as UTF-8. The first
			// entry is prefixed with "?" and the rest with "&". Example: {a: "x y"} gives
			// "guiconfig?a=x+y". An empty map leaves the URI with no query, and entry order
			// follows the map's iteration order.
			for(Map.Entry<String, Object> e : userInfo.getQueryParameters().entrySet()) {
				if (first) {
					extra = extra + "?";
					first=false;
				}
				else {
					extra = extra + "&";
				}
				
				String key = URLEncoder.encode(e.getKey(), "UTF-8");
				String value = URLEncoder.encode(e.getValue().toString(), "UTF-8");
				
				extra = extra + key + "=" + value;
			}
			// UnsupportedEncodingException is caught only because URLEncoder.encode declares it;
			// both checked exceptions are rethrown unchecked.
			return new URI(base.toASCIIString() + extra);
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create valid URI", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Failed to create valid URI", e);
		}
	}
	
	/**
	 * Get URI to search for tasks
	 *
	 * @param active Query tasks with active property true?
	 * @param expired Query tasks with expired property true?
	 * @param last Query for last X tasks?
	 */
	public static URI getTaskSearchUri(Boolean active, Boolean expired, Integer last, UriTool uriTool) {
		// Uses the same "?" and "&" assembly, in the order active, expired, last. A false flag
		// adds nothing. Example: (true, false, 10) yields "?active=true&last=10", and (false,
		// true, null) yields "?expired=true".
		URI base = uriTool.getUriUsingFedmonObject(Task.class, null);
		try {
			String extra = "?";
			if (active)
				extra = extra + "active=true";
			if (expired) {
				if (extra.length() > 1)
					extra = extra + "&";
				extra = extra + "expired=true";
			}
			if (last != null) {
				if (extra.length() > 1)
					extra = extra + "&";
				extra = extra + "last=" + last;
			}
			return new URI(base + extra);
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create valid URI for testbeds with embed", e);
		}
	}
}
